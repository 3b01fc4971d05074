package com.velberen.ascs;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This class holds a dimension and its members.
 * 
 */
public class SymphonyDimension {
	
	/** Holding the value of the dimension name */
	private String dimensionName = "";
	
	/** This holds SymphonyMember Objects */
	private Collection members = null;
	
	
	public SymphonyDimension()
	{
		// Starts with an empty list so addSymphonyMember works at once. After setMembers(null),
		// adding throws NullPointerException, while lookup and toString skip the null.
		members = new ArrayList();
	}
	
	/**
	 * This method returns the name of the dimension assign to this object.
	 * 
	 */
	public String getDimensionName()
	{
		return dimensionName;
	}	
	
	
	/**
	 * This returns all the members associated to this dimension.
	 * 
	 */
	public Collection getMembers()
	{
		// Returns the live collection, so changes made by callers alter this dimension.
		return members;
	}
	
	/**
	 * Set the name of the dimension.
	 * 
	 */
	public void setDimensionName(String name)
	{
		dimensionName = name;
	}
	
	/**
	 * Sets all the member objects for this dimension.
	 * 
	 */
	public void setMembers(java.util.Collection member)
	{
		// Keeps the collection itself, not a copy. Every element must be a SymphonyMember, or the
		// casts in lookup and toString fail.
		members = member;	
	}
	
	/**
	 * Returns the first member whose id equals memberId, or null. A null memberId throws
	 * NullPointerException once any member is present.
	 */
	public SymphonyMember getSymphonyMember(String memberId)
	{
		SymphonyMember retVal = null;
		
		if(members != null)
		{
			for(java.util.Iterator it=members.iterator();it.hasNext();)
			{
				SymphonyMember m = (SymphonyMember)it.next();			
				if(memberId.equals(m.getMemberId()))
				{
					retVal = m;
					break;
				}
			}
		}
		
		return retVal;
	}
	
	/**
	 * Add a symphony member object to this dimension.
	 * 
	 */
	public void addSymphonyMember(SymphonyMember m)
	{
		members.add(m);
	}
	
	/**
	 * This method is just for debugging.
	 * 
	 */
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		
		buff.append("Dimension Name : "+dimensionName+" --> ");
		
		/** Iterate through all the members of this dimension */
		if(members != null)
		{
			for(java.util.Iterator it=members.iterator();it.hasNext();)
			{
				SymphonyMember one = (SymphonyMember)it.next();
				
				buff.append(" MemberId : "+one.getMemberId()+ " |");
				buff.append(" memberName : "+one.getMemberName()+ " |");
				buff.append(" childCount : "+one.getChildCount()+ " |");				
				buff.append(" isLeaf : "+one.isLeaf()+" :");
				buff.append(" levelName : "+one.getLevelName()+ " |");
				
				buff.append(" dataType : "+one.getDataType()+ " |");
				buff.append(" format : "+one.getFormat()+ " |");							
			}
		}
		
		return buff.toString();
	}

}
