package com.velberen.ascs;

/**
 * This object corresponds to a member of a dimension.
 * 
 */
public class SymphonyMember {

	/**
	 * String fields start empty rather than null, but every setter stores null unchanged.
	 */
	private String memberId = "";
	private String memberName = "";
	private int childCount = 0;
	private boolean isLeaf = false;
	private String levelName = "";

	private String dataType = "";
	private String format = "";	
	
	
	/**
	 * childCount and isLeaf are set separately, and nothing keeps them consistent with each other.
	 */
	public int getChildCount()
	{
		return childCount;
	}
	
	/**
	 * Returns the data type of the member.
	 * 
	 */
	public String getDataType()
	{
		return dataType;
	}
	
	/**
	 * Returns the format correspond to the member.
	 * 
	 */
	public String getFormat()
	{
		return format;
	}
	
	/**
	 * To determine if this member is leaf member or not. return 
	 * true if it is leaf, otherwise it is false
	 * 
	 */
	public boolean isLeaf()
	{
		return isLeaf;
	}
	
	/**
	 * Get the Level name of this object.
	 * 
	 */
	
	public String getLevelName()
	{
		return levelName;
	}
	
	/**
	 * Get the MemberId
	 * 
	 */
	public String getMemberId()
	{
		return memberId;
	}
	
	/**
	 * Set the childCount. 
	 * 
	 */
	public void setChildCount(int count)
	{
		childCount = count;
	}
	
	/**
	 * Set the data type of the member.
	 * 
	 */
	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}
	
	/**
	 * Set the format correspond to the member.
	 * 
	 */
	public void setFormat(String format)
	{
		this.format = format;
	}
	
	/**
	 * To indicate if this member is leaf member or not. The flag should
	 * be set to true for a leaf member.
	 * 
	 */
	public void setLeaf(boolean flag)
	{
		isLeaf = flag;
	}
	
	
	/**
	 * Set the Level name of this object.
	 * 
	 */
	public void setLevelName(String name)
	{
		levelName = name;
	}
	
	/**
	 * Set the MemberId
	 * 
	 */
	public void setMemberId(String id)
	{
		// SymphonyDimension.getSymphonyMember matches on this id, and a member with a null id is
		// never found.
		memberId = id;
	}
	
	/**
	 * Returns the memberName assign to this member.
	 * 
	 */
	public String getMemberName()
	{
		return memberName;
	}
	

	
	/**
	 * Set the name of the member
	 * 
	 */
	public void setMemberName(String name)
	{
		memberName = name;
	}	
	


}
