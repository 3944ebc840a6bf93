package com.torrodor.dashboard2dto.browser;

// one parent/child pair of the topology
public class ParentChild {
	private int parent;
	private int child;

	public ParentChild(int parent, int child) {
		this.parent = parent;
		this.child = child;
	}
}
