/*
 * Keeps a shared linked list ending in an empty tail element, with several HydraQueue objects
 * acting as read heads into it. add fills the tail, appends a new empty tail, moves the master
 * queue's head onto it and wakes readers waiting on the filled element. take moves only the
 * caller's own head, so heads read the same items independently.
 */
package itec.util;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A queue with many heads<br>
 * Each onlooker is sent a head and the heads are independent, in that each gets their own copy of the information <br>
 * Reads wait for data until it arrives or the timeout passes.
 */
public class HydraQueue<T> {
	/**
	 * Past this recursion depth addToOthers stops copying and drops the item.
	 */
	private final static int MAX_DEPTH=640;
	private static class Element<T> {
		private T value;
		private HydraQueue<T> masterQueue;	// who to ask for new elements
		private Element<T> next;		// The next element in the queue
		
		private Element(T o,Element<T> head, HydraQueue<T> m) {
			value=o;
			next=head;
			masterQueue=m;
		}
		
		@SuppressWarnings("unchecked")
		private synchronized void waitForData(long end) throws InterruptedException {
			long remaining;
			while (isTail() && (remaining=end-System.currentTimeMillis()) >0) wait(remaining);
		}
				
		/**
		 * Returns the chain this head should use: private copies of its unread elements ending at
		 * the new empty tail, so only this head skips the shared element now holding o.
		 */
		private Element<T> addToOthers(T o, int depth) {
			if (depth>MAX_DEPTH) {
				System.err.println("Queue Depth exceded:" + depth + " dropped:" + o);
			} else {				
				Element<T> n=null;
				synchronized (this) {
					if (isTail()) {
						value=o;
						next=n=new Element<T>(null,null,masterQueue); // preallocate a place to go
						masterQueue.setHead(n);
						notifyAll();
					}
				} 
				// Not the tail: copy this element and link it to the copied rest of the chain,
				// outside the lock.
				if (n==null) n=new Element<T>(value,next.addToOthers(o,depth+1),masterQueue);
				return n;
			}
			return this;
		}
		
		private void add(T o) {
			synchronized (this) {
				if (isTail()) {
					value=o;
					next=new Element<T>(null,null,masterQueue); // preallocate a place to go
					masterQueue.setHead(next);
					notifyAll();
					return ;
				}
			}
			// This head still has unread items, so the item goes to the master's head, which add
			// moves onto the tail.
			masterQueue.head.add(o);
		}
		
		private boolean isTail() {
			return next==null;
		}
	}
	public HydraQueue() {
		setHead(new Element<T>(null,null,this));
	}
	private HydraQueue(Element<T> e) {setHead(e);}
	private Element<T> head;
	
	private void setHead(Element<T> element) {this.head=element;}
	public HydraQueue<T> getMasterQueue() {return head.masterQueue;}
	public HydraQueue<T> newHead() {return new HydraQueue<T>(head.masterQueue.head);}
	public HydraQueue<T> clone() {
		return new HydraQueue<T>(head);
	}

	private ReentrantLock headLock=new ReentrantLock();
	
	public void addToOthers(T o) {
		headLock.lock(); try {setHead(head.addToOthers(o,0));} finally {headLock.unlock();}
	}
	
	public void add(T o) {
		headLock.lock(); try {
			head.add(o);
		} finally {headLock.unlock();}
	}
	
	public T take(int timeout) {
		try {
			// A negative timeout waits without limit.
			long end=timeout<0? Long.MAX_VALUE:System.currentTimeMillis()+timeout;
			while(true) {
				Element<T> h=head;
				h.waitForData(end);
				if (!h.isTail()) {
					headLock.lock();
					try {
						// Another taker on this same queue may have moved head meanwhile; if so,
						// loop and wait again.
						if (head==h) {
							setHead(h.next);
							return h.value;
						}
					} finally {headLock.unlock();}
				} else {
					if (System.currentTimeMillis()>end) return null;
				}
			}
		} catch (InterruptedException e) {
			// Interruption ends the wait like a timeout, returning null.
			return null;
		}
	}
	
	
	
	
	public int size() {
		int i=0;
		Element<T> h=head;
		while (!h.isTail()) {h=h.next; i++;}
		return i;		
	}
	
	public String toString() {
		StringBuffer sb=new StringBuffer("\n\t");		
		int size=0;
		Element<T> h=head;
		if (!h.isTail()) {sb.append(h.value); h=h.next;size++;
					while (h.next!=null){sb.append("\n\t -> ").append(h.value); h=h.next;size++;}			
		}
		return "HydraQueue: size="+size+ " " +sb.toString();
		
	}
}
