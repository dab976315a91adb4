/*
 * Merges several loops, each an ArrayList of Vertex2D, into one vertex sequence. It finds the
 * closest vertex pair between each two loops, then grows a tree of bridges from loop 0 by always
 * adding the shortest bridge to a loop not yet merged. Each loop becomes a ring of Node objects
 * looked up by vertex; every chosen bridge is spliced in with two copy nodes, so one walk from the
 * first vertex of loop 0 passes through all loops.
 */
package board;

import java.util.ArrayList;
import java.util.HashMap;

import teddy.Vertex2D;

// joins several loops into one
public class Doughnut
{
    // forms a single loop out of all loops by inserting bridges between
    // their closest vertices, greedily attaching the nearest remaining loop
    // to the loops already merged, starting from the first one.
    public static ArrayList visit_all_loops(ArrayList loops)
    {
	if (loops.size() == 0)
	    return new ArrayList();
	// Symmetric table of bridges; the diagonal stays null and is never read, since merged and
	// remaining loops never overlap.
	LoopBridge[][] bridges = new LoopBridge[loops.size()][loops.size()];
	for (int i = 0; i < loops.size() - 1; i ++) {
	    ArrayList loop0 = (ArrayList) loops.get(i);
	    for (int j = i + 1; j < loops.size(); j ++) {
		ArrayList loop1 = (ArrayList) loops.get(j);
		bridges[i][j] = bridges[j][i] = get_bridge(loop0, loop1);
	    }
	}

	ArrayList connecting_bridges = new ArrayList();
	ArrayList merged_loops = new ArrayList();
	merged_loops.add(new Integer(0));
	ArrayList remaining_loops = new ArrayList(); 
	for (int i = 1; i < loops.size(); i ++) {
	    remaining_loops.add(new Integer(i));
	}

	// Each pass picks the shortest bridge between a merged and a remaining loop, as in Prim's
	// spanning tree; strict comparison keeps the first pair found on ties.
	while (merged_loops.size() < loops.size()) {
	    double min = Double.MAX_VALUE;
	    int min_i = -1;
	    int min_j = -1;
	    for (int i = 0; i < merged_loops.size(); i ++) {
		int loop0 = ((Integer) merged_loops.get(i)).intValue();
		for (int j = 0; j < remaining_loops.size(); j ++) {
		    int loop1 = ((Integer) remaining_loops.get(j)).intValue();
		    if (bridges[loop0][loop1].distance < min) {
			min_i = loop0;
			min_j = loop1;
			min = bridges[loop0][loop1].distance;
		    }
		}
	    }
	    connecting_bridges.add(bridges[min_i][min_j]);
	    merged_loops.add(new Integer(min_j));
	    for (int i = 0; i < remaining_loops.size(); i ++) {
		if (((Integer) remaining_loops.get(i)).intValue() == min_j) {
		    remaining_loops.remove(i);
		    break;
		}
	    }
	}

	// link the vertices of each loop into a doubly linked ring
	HashMap vertex_to_node = new HashMap();
	for (int i = 0; i < loops.size(); i ++) {
	    ArrayList loop = (ArrayList) loops.get(i);
	    for (int j = 0; j < loop.size(); j ++) {
		Vertex2D v = (Vertex2D) loop.get(j);
		vertex_to_node.put(v, new Node(v));
	    }

	    for (int j = 0; j < loop.size(); j ++) {
		Vertex2D v = (Vertex2D) loop.get(j);
		Node node = (Node) vertex_to_node.get(v);
		node.prev = (Node) vertex_to_node.get(loop.get(Util.mod(j - 1, loop.size())));
		node.next = (Node) vertex_to_node.get(loop.get(Util.mod(j + 1, loop.size())));
	    }
	}

	// splice the bridges into the rings
	for (int i = 0; i < connecting_bridges.size(); i ++) {
	    LoopBridge bridge = (LoopBridge) connecting_bridges.get(i);
		
	    Node node0 = (Node) vertex_to_node.get(bridge.v0);
	    Node node1 = (Node) vertex_to_node.get(bridge.v1);
	    Node new_node0 = new Node(node0.v);
	    Node new_node1 = new Node(node1.v);

	    // Example with bridge a0 to b0: a0 now leads to a copy of b0 and on around b's ring, and
	    // b0 leads to a copy of a0 and on to a0's old successor, so the walk enters b and comes
	    // back; both bridge vertices appear twice in the output. Only next links are used by the
	    // final walk.
	    new_node0.next = node0.next;
	    new_node0.prev = node1;
	    new_node1.next = node1.next;
	    new_node1.prev = node0;
		
	    node0.next = new_node1;
	    node1.next = new_node0;
	}

	// output the loop, starting from the first vertex of the first loop
	Node node = (Node) vertex_to_node.get(((ArrayList) loops.get(0)).get(0));
	Node start_node = node;
	ArrayList loop = new ArrayList();
	do {
	    loop.add(node.v);
	    node = node.next;
	} while (node != start_node);
	return loop;
    }

    /**
     * Brute-force closest pair; if either loop is empty the bridge keeps null vertices and
     * Double.MAX_VALUE distance.
     */
    static LoopBridge get_bridge(ArrayList loop0, ArrayList loop1)
    {
	LoopBridge bridge = new LoopBridge(null, null, Double.MAX_VALUE);
	for (int i = 0; i < loop0.size(); i ++) {
	    Vertex2D v0 = (Vertex2D) loop0.get(i);
	    for (int j = 0; j < loop1.size(); j ++) {
		Vertex2D v1 = (Vertex2D) loop1.get(j);
		double d = Vertex2D.distance(v0, v1);
		if (d < bridge.distance) {
		    bridge = new LoopBridge(v0, v1, d);
		}
	    }
	}
	return bridge;
    }
}
