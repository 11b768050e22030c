/*
 * Lets an object hand out the NetData tree it carries.
 */
package com.belsavik.netdata;

public interface NetDataHolder 
{
	public abstract NetData getNetData();
}
