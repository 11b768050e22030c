package com.belsavik.frontlinesms.forms;

import java.util.ArrayList;
import java.util.List;

import com.belsavik.netdata.NetData;
import com.belsavik.netdata.NetDataHolder;

/**
 *	Utility for forms for building a {@link NetData} node out of a collection of child nodes.
 */
final class NodeBuilder implements NetDataHolder {
	
	private final List<NetDataHolder> children;
	private final int type;
	
	public NodeBuilder(final int type) {
		this.type = type;
		this.children = new ArrayList<NetDataHolder>();
	}
	
	/**
	 * Children are turned into nodes on every call, so children added after construction are
	 * included, and each call builds a new array.
	 */
	public final NetData getNetData() {
		final NetData[] s = new NetData[this.children.size()];
		int i = -1;
		for(NetDataHolder n : this.children) {
			++i;
			s[i] = n.getNetData();
		}
		// The type given to the constructor becomes the first argument of ofChildren.
		return NetData.ofChildren(this.type, s);
	}
	
	public final void addChild(NetDataHolder child) {
		this.children.add(child);
	}
}
