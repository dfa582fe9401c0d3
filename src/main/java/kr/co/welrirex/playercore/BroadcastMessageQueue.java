/*
 * Static first-in first-out queue of string messages shared across the process. poll returns null
 * when the queue is empty, and init discards anything pending.
 */
package kr.co.welrirex.playercore;

import java.util.LinkedList;
import java.util.Queue;

public class BroadcastMessageQueue {
	
	static Queue<String> messageQueue = new LinkedList<String>();
	
	public static void init() {
		messageQueue.clear();
	}
	
	public static int size() {
		return messageQueue.size();
	}
	
	public static boolean offer(String str) {
		return messageQueue.offer(str);
	}
	
	public static String poll() {
		return messageQueue.poll();
	}
}
