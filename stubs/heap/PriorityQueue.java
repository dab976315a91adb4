// Stand-in for the outside heap library: a queue that hands out the item of highest priority
// first, handed on to java.util.PriorityQueue.
package heap;

public class PriorityQueue {
	static class Entry {
		Object item;
		double priority;

		Entry(Object item, double priority) {
			this.item = item;
			this.priority = priority;
		}
	}

	java.util.PriorityQueue<Entry> queue;

	public PriorityQueue(int capacity) {
		queue = new java.util.PriorityQueue<Entry>(Math.max(1, capacity), (a, b) -> Double.compare(b.priority, a.priority));
	}

	public void enqueue(Object item, double priority) {
		queue.add(new Entry(item, priority));
	}

	/** The item of highest priority, or null when empty. */
	public Object dequeue() {
		Entry entry = queue.poll();
		return entry == null ? null : entry.item;
	}
}
