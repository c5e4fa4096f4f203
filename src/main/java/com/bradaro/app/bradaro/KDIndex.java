/*
 * Nearest-neighbour search over a 2D k-d tree stored in a byte array: a header of five ints gives
 * sizes and counts, followed by the node array and then the leaf array. get_closest fills a
 * caller's array with point indices, nearest first, by recursing through search_closest, which
 * keeps its progress in a shared Meta object.
 */
package com.bradaro.app.bradaro;

import java.nio.ByteBuffer;

public class KDIndex
{

	private ByteBuffer data;
	private int num_nodes;
	private int num_leafs;
	private int nodes_offset;
	private int leafs_offset;
	private int HEADER_SIZE;
	private int NODE_SIZE;
	private int LEAF_SIZE;
	
	public KDIndex(byte[] data)
	{
		this.data = ByteBuffer.wrap(data);
		int o = 0;
		HEADER_SIZE = this.data.getInt(o); 	o+=4;
		NODE_SIZE = this.data.getInt(o); 	o+=4;
		LEAF_SIZE = this.data.getInt(o); 	o+=4;
		num_nodes = this.data.getInt(o); 	o+=4;
		num_leafs = this.data.getInt(o); 	o+=4;
		nodes_offset = HEADER_SIZE;
		// Leaves begin right after the nodes: a header of 20 bytes and 10 nodes of 16 bytes put
		// them at 180.
		leafs_offset = nodes_offset + num_nodes * NODE_SIZE;
	}

	public int get_closest(float[] p, int[] into) {
		if (into == null || into.length == 0) return 0;

		Meta meta = new Meta();
		meta.results_sqr_dist = new float[into.length];
		meta.num_results = 0;
		meta.max_distance_sqr = Float.MAX_VALUE;
		
		search_closest(nodes_offset, p, into, meta);
		
		return meta.num_results;
	}
	
	private void search_closest(int offset, float[] p, int[] buf, Meta meta) {
		int o = offset;
		// A negative dimension marks a leaf holding leaf_count consecutive entries starting at
		// leaf_start; otherwise the node splits on p[dim].
		int dim = data.getInt(o);  o+=4; if (dim < 0) {
			// leaf
			int leaf_start = data.getInt(o); o+=4;
			int leaf_count = data.getInt(o); o+=4;
			for (int i=0; i<leaf_count; i++) {
				// Each leaf entry is an int index followed by float x and y.
				int leaf_offset = leafs_offset + (leaf_start + i)*LEAF_SIZE;
				int index = data.getInt(leaf_offset); 			leaf_offset += 4;
				float x = data.getFloat(leaf_offset); 			leaf_offset += 4;
				float y = data.getFloat(leaf_offset); 			leaf_offset += 4;
				
				float dx = p[0] - x;
				float dy = p[1] - y;
				float dist_sqr = dx*dx + dy*dy;
				if (dist_sqr > meta.max_distance_sqr) continue;
				// insert
				int dest = meta.num_results;
				meta.num_results = Math.min(buf.length, meta.num_results + 1);
				while (dest > 0 && meta.results_sqr_dist[dest-1] > dist_sqr) {
					if (dest < buf.length) {
						buf[dest] = buf[dest-1];
						meta.results_sqr_dist[dest] = meta.results_sqr_dist[dest-1];
					}
					dest--;
				}
				if (dest < buf.length) {
					buf[dest] = index;
					meta.results_sqr_dist[dest] = dist_sqr;
				}
			}
			
			// Once the buffer is full, the worst kept distance becomes the pruning bound.
			if (meta.num_results == buf.length)
				meta.max_distance_sqr = meta.results_sqr_dist[meta.num_results-1];
			
		} else {
			// inner node
			float p_dim = data.getFloat(o); o+=4;
			int child_smaller = this.nodes_offset + data.getInt(o)*NODE_SIZE; o+=4;
			int child_larger = this.nodes_offset + data.getInt(o)*NODE_SIZE; o+=4;
			
			int new_offset = child_larger;
			int candidate_offset = child_smaller;
			
			// Descends first into the side that contains p; a point exactly on the split goes to
			// the larger child, and a NaN coordinate goes to the smaller.
			if (!(p[dim] >= p_dim)) {
				int x = new_offset;
				new_offset = candidate_offset;
				candidate_offset = x;
			}
			search_closest(new_offset, p, buf, meta);
			// the other side can only hold closer points if the splitting plane is within range
			if (meta.num_results != buf.length
					|| (p[dim]-p_dim)*(p[dim]-p_dim) < meta.max_distance_sqr) {
				search_closest(candidate_offset, p, buf, meta);
			}
		}
	}
	
	/**
	 * Search state shared across recursive calls: the result count, the current squared-distance
	 * bound, and the squared distances kept parallel to the output indices.
	 */
	class Meta {
		int num_results;
		float max_distance_sqr;
		float results_sqr_dist[];
	}

}
