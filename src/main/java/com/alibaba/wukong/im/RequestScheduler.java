/*
 * Gives each step of a BaseRequest (trigger, network, delivery) its own THREAD artifact at the
 * request's priority, and keeps the groups: a request added to a paused group is paused, and a
 * group can be paused, resumed or canceled as a whole. A delivered or canceled request leaves its
 * groups.
 */
package com.alibaba.wukong.im;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.threadpool.Thread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RequestScheduler {
	private final Map<String, List<BaseRequest>> groups = new HashMap<String, List<BaseRequest>>();
	private final Set<String> pausedGroups = new HashSet<String>();

	private Thread newThread(BaseRequest request) {
		Thread thread = (Thread) Doraemon.getArtifact("THREAD");
		if (request.getPriority() != null) {
			thread.setPriority(request.getPriority());
		}
		return thread;
	}

	public void submit(BaseRequest request) {
		for (String group : new ArrayList<String>(request.getGroups())) {
			addToGroup(request, group);
		}
		Thread thread = newThread(request);
		request.setComposeThread(thread);
		request.dispatchTrigger(thread);
	}

	public void dispatch(BaseRequest request) {
		request.dispatchNetwork(newThread(request));
	}

	public void onResponseReady(BaseRequest request) {
		request.dispatchDelivery(newThread(request));
	}

	public void onDelivered(BaseRequest request) {
		leaveGroups(request);
	}

	public void onCanceled(BaseRequest request) {
		leaveGroups(request);
	}

	public void addToGroup(BaseRequest request, String groupName) {
		boolean paused;
		synchronized (this) {
			List<BaseRequest> members = groups.get(groupName);
			if (members == null) {
				members = new ArrayList<BaseRequest>();
				groups.put(groupName, members);
			}
			if (!members.contains(request)) {
				members.add(request);
			}
			paused = pausedGroups.contains(groupName);
		}
		if (paused) {
			request.pauseInGroup(groupName);
		}
	}

	public synchronized void removeFromGroup(BaseRequest request, String groupName) {
		List<BaseRequest> members = groups.get(groupName);
		if (members != null) {
			members.remove(request);
		}
	}

	/**
	 * Each member leaves the group; a member left in no group is canceled.
	 */
	public void cancelGroup(String groupName, boolean cancelIfNotStart) {
		for (BaseRequest request : members(groupName)) {
			removeFromGroup(request, groupName);
			request.removeFromGroup(groupName, cancelIfNotStart);
		}
	}

	public void pauseGroup(String groupName) {
		synchronized (this) {
			pausedGroups.add(groupName);
		}
		for (BaseRequest request : members(groupName)) {
			request.pauseInGroup(groupName);
		}
	}

	public void resumeGroup(String groupName) {
		synchronized (this) {
			pausedGroups.remove(groupName);
		}
		for (BaseRequest request : members(groupName)) {
			request.resumeInGroup(groupName);
		}
	}

	private synchronized List<BaseRequest> members(String groupName) {
		List<BaseRequest> members = groups.get(groupName);
		return members == null ? new ArrayList<BaseRequest>() : new ArrayList<BaseRequest>(members);
	}

	private synchronized void leaveGroups(BaseRequest request) {
		for (List<BaseRequest> members : groups.values()) {
			members.remove(request);
		}
	}
}
