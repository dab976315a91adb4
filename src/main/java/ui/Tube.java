/*
 * Builds and reshapes a triangle mesh for a tube of fixed radius around a polyline of Vector3
 * points. setTubeITA walks each segment with a frame carried over from the previous segment,
 * places a ring of steps vertices at both ends, averages normals where segments meet, then packs
 * segment walls, joint bridges and two end-cap fans into one vertex and index array. The ring
 * arrays are stored in two static maps keyed by the mesh, so updateTubeITA can later move the same
 * vertex objects without rebuilding the indices.
 */
package ui;

import java.util.HashMap;
import java.util.List;

import scenegraph.IndexedTriangleArray;
import scenegraph.Vector3;
import scenegraph.Vertex3d;

public class Tube {
    /**
     * Vertices per ring; all index arithmetic in both methods depends on it, so it must not change
     * between setTubeITA and updateTubeITA on the same mesh.
     */
    static int steps = 8;
    static double RADIUS = 1;

    /**
     * Needs at least two points: with one point the vertex array size works out negative, e.g.
     * 0*16 + (-1)*16 + 2 = -14.
     */
    static IndexedTriangleArray setTubeITA(List points, double radius, IndexedTriangleArray tubeITA){
	RADIUS = radius;
	Vertex3d[][] rings0 = new Vertex3d[points.size()][steps];
	Vertex3d[][] rings1 = new Vertex3d[points.size()][steps];
	// Starting reference axis; each segment builds its frame from the previous segment's y_vec, so
	// successive rings stay aligned rather than being rebuilt from a fixed axis.
	Vector3 y_vec = new Vector3(0,0.1,19); y_vec.normalize();
	for(int i = 0; i < points.size()-1; i++){
	    Vector3 p0 = (Vector3)points.get(i);
	    Vector3 p1 = (Vector3)points.get(i+1);
	    Vector3 vec = Vector3.subtract(p1,p0);
	    // x_vec is perpendicular to both the segment and the carried y_vec, and the new y_vec is
	    // perpendicular to the segment and x_vec, giving a ring plane normal to the segment.
	    Vector3 x_vec = Vector3.crossProduct(y_vec, vec);
	    y_vec = Vector3.crossProduct(vec, x_vec);
	    x_vec = Vector3.normalizeV(x_vec); y_vec = Vector3.normalizeV(y_vec);
	    for(int j = 0; j < steps; j++){
		double angle = Math.PI*2*j/steps;
		Vector3 radius_vec = Vector3.add(Vector3.multiply(x_vec, Math.cos(angle)),
						 Vector3.multiply(y_vec, Math.sin(angle)));
		 {
		    rings0[i][j] = new Vertex3d(7);
		    rings0[i][j].position.set(Vector3.add(p0, Vector3.multiply(radius_vec,RADIUS)));
		    rings0[i][j].normal.set(radius_vec);
		}		
		{
		    rings1[i][j] = new Vertex3d(7);
		    rings1[i][j].position.set(Vector3.add(p1, Vector3.multiply(radius_vec,RADIUS)));
		    rings1[i][j].normal.set(radius_vec);
		}
	    }
	}
	// rings1[i] and rings0[i+1] both circle point i+1 but with different frames; averaging their
	// normals gives one shared normal at each bend.
	for(int i = 0; i < points.size()-2; i++){
	    for(int j = 0; j < steps; j++){
		Vector3 n = Vector3.multiply(Vector3.add(rings1[i][j].normal, rings0[i+1][j].normal), 0.5);
		n = Vector3.normalizeV(n);
		rings1[i][j].normal.set(n);
		rings0[i+1][j].normal.set(n);
	    }
	}
	// For 3 points and 8 steps: 2*16 segment-ring vertices + 1*16 joint vertices + 2 cap centers =
	// 50, and 2*48 + 1*48 + 8*6 = 192 indices.
	Vertex3d[] vertices = new Vertex3d[(points.size()-1)*steps*2+(points.size()-2)*steps*2+2];
	int[] indices = new int[(points.size()-1)*steps*6+(points.size()-2)*steps*6+steps*6];
	for(int i = 0; i < points.size()-1; i++){
	    for(int j = 0; j < steps; j++){
		vertices[i*steps*2+j] = rings0[i][j];
		vertices[i*steps*2+steps+j] = rings1[i][j];
		// Each ring position j forms a quad with j+1 split into two triangles; the % steps wraps j
		// = 7 back to 0 to close the ring.
		indices[i*steps*6+j*6+0] = i*steps*2+j;
		indices[i*steps*6+j*6+1] = i*steps*2+(j+1)%steps;
		indices[i*steps*6+j*6+2] = i*steps*2+steps+(j+1)%steps;
		indices[i*steps*6+j*6+3] = i*steps*2+steps+(j+1)%steps;
		indices[i*steps*6+j*6+4] = i*steps*2+steps+j;
		indices[i*steps*6+j*6+5] = i*steps*2+j;
	    }
	}
	int offset_v = (points.size()-1)*steps*2;
	int offset_i = (points.size()-1)*steps*6;
	for(int i = 0; i < points.size()-2; i++){
	    for(int j = 0; j < steps; j++){
		// Joint bridges reuse the same Vertex3d objects as the segment rings, placed a second time
		// in the vertex array, to fill the gap at each bend.
		vertices[offset_v+i*steps*2+j] = rings1[i][j];
		vertices[offset_v+i*steps*2+steps+j] = rings0[i+1][j];
		indices[offset_i+i*steps*6+j*6+0] = offset_v+i*steps*2+j;
		indices[offset_i+i*steps*6+j*6+1] = offset_v+i*steps*2+(j+1)%steps;
		indices[offset_i+i*steps*6+j*6+2] = offset_v+i*steps*2+steps+(j+1)%steps;
		indices[offset_i+i*steps*6+j*6+3] = offset_v+i*steps*2+steps+(j+1)%steps;
		indices[offset_i+i*steps*6+j*6+4] = offset_v+i*steps*2+steps+j;
		indices[offset_i+i*steps*6+j*6+5] = offset_v+i*steps*2+j;
	    }
	}
	offset_v = (points.size()-1)*steps*2+(points.size()-2)*steps*2;
	offset_i = (points.size()-1)*steps*6+(points.size()-2)*steps*6;
	{
	    Vector3 p0 = (Vector3)points.get(0);
	    Vector3 p1 = (Vector3)points.get(points.size()-1);
	    // Cap centers sit on the first and last points, with unnormalized normals pointing away
	    // from the neighbouring point.
	    vertices[offset_v] = new Vertex3d(7); 
	    vertices[offset_v].position.set(p0);
	    vertices[offset_v].normal.set(Vector3.subtract(p0, (Vector3)points.get(1)));
	    vertices[offset_v+1] = new Vertex3d(7); 
	    vertices[offset_v+1].position.set(p1);
	    vertices[offset_v+1].normal.set(Vector3.subtract(p1, (Vector3)points.get(points.size()-2)));
	    for(int i = 0; i < steps; i++){
		// Start fan uses rings0[0], which occupies vertex indices 0 to steps-1, with the winding
		// opposite to the end fan.
		indices[offset_i+i*3+0] = offset_v;
		indices[offset_i+i*3+2] = i;
		indices[offset_i+i*3+1] = (i+1)%steps;
		indices[offset_i+i*3+steps*3+0] = offset_v+1;
		// (points.size()-1)*steps*2 - steps is where the last segment's rings1 starts in the
		// vertex array.
		indices[offset_i+i*3+steps*3+1] = (points.size()-1)*steps*2 - steps+i;
		indices[offset_i+i*3+steps*3+2] = (points.size()-1)*steps*2 - steps +(i+1)%steps;
	    }
	}
	tubeITA.setVertices(vertices);
	tubeITA.setIndices(indices);
	// Keeps the ring arrays so updateTubeITA can find them by mesh.
	Tube.hashmap_rings0.put(tubeITA, rings0);
	Tube.hashmap_rings1.put(tubeITA, rings1);
	return tubeITA;
   }

    static HashMap<IndexedTriangleArray, Vertex3d[][]> hashmap_rings0 = new HashMap<IndexedTriangleArray, Vertex3d[][]>();
    static HashMap<IndexedTriangleArray, Vertex3d[][]> hashmap_rings1 = new HashMap<IndexedTriangleArray, Vertex3d[][]>();

    /**
     * Only valid after setTubeITA on the same mesh with the same number of points, since the ring
     * arrays and vertex array keep their original sizes.
     */
    static void updateTubeITA(List points, double radius, IndexedTriangleArray tubeITA){
	RADIUS = radius;
	Vertex3d[][] rings0 = Tube.hashmap_rings0.get(tubeITA);
	Vertex3d[][] rings1 = Tube.hashmap_rings1.get(tubeITA);
	Vector3 y_vec = new Vector3(0,0.1,19); y_vec.normalize();
	for(int i = 0; i < points.size()-1; i++){
	    Vector3 p0 = (Vector3)points.get(i);
	    Vector3 p1 = (Vector3)points.get(i+1);
	    Vector3 vec = Vector3.subtract(p1,p0);
	    Vector3 x_vec = Vector3.crossProduct(y_vec, vec);
	    y_vec = Vector3.crossProduct(vec, x_vec);
	    x_vec = Vector3.normalizeV(x_vec); y_vec = Vector3.normalizeV(y_vec);
	    for(int j = 0; j < steps; j++){
		double angle = Math.PI*2*j/steps;
		Vector3 radius_vec = Vector3.add(Vector3.multiply(x_vec, Math.cos(angle)),
						 Vector3.multiply(y_vec, Math.sin(angle)));
		 {
		    rings0[i][j].position.set(Vector3.add(p0, Vector3.multiply(radius_vec,RADIUS)));
		    rings0[i][j].normal.set(radius_vec);
		}		
		{
		    rings1[i][j].position.set(Vector3.add(p1, Vector3.multiply(radius_vec,RADIUS)));
		    rings1[i][j].normal.set(radius_vec);
		}
	    }
	}
	for(int i = 0; i < points.size()-2; i++){
	    for(int j = 0; j < steps; j++){
		Vector3 n = Vector3.multiply(Vector3.add(rings1[i][j].normal, rings0[i+1][j].normal), 0.5);
		n = Vector3.normalizeV(n);
		rings1[i][j].normal.set(n);
		rings0[i+1][j].normal.set(n);
	    }
	}
	// Overwrites the mesh's existing vertex array in place; the index array from setTubeITA is
	// left as is.
	Vertex3d[] vertices = tubeITA.getVertices();
	for(int i = 0; i < points.size()-1; i++){
	    for(int j = 0; j < steps; j++){
		vertices[i*steps*2+j] = rings0[i][j];
		vertices[i*steps*2+steps+j] = rings1[i][j];
	    }
	}
	int offset_v = (points.size()-1)*steps*2;
	int offset_i = (points.size()-1)*steps*6;
	for(int i = 0; i < points.size()-2; i++){
	    for(int j = 0; j < steps; j++){
		vertices[offset_v+i*steps*2+j] = rings1[i][j];
		vertices[offset_v+i*steps*2+steps+j] = rings0[i+1][j];
	    }
	}
	offset_v = (points.size()-1)*steps*2+(points.size()-2)*steps*2;
	offset_i = (points.size()-1)*steps*6+(points.size()-2)*steps*6;
	{
	    Vector3 p0 = (Vector3)points.get(0);
	    Vector3 p1 = (Vector3)points.get(points.size()-1);
	    // Cap centers are replaced by new Vertex3d objects on every update, unlike the ring
	    // vertices, which are moved in place.
	    vertices[offset_v] = new Vertex3d(7); 
	    vertices[offset_v].position.set(p0);
	    vertices[offset_v].normal.set(Vector3.subtract(p0, (Vector3)points.get(1)));
	    vertices[offset_v+1] = new Vertex3d(7); 
	    vertices[offset_v+1].position.set(p1);
	    vertices[offset_v+1].normal.set(Vector3.subtract(p1, (Vector3)points.get(points.size()-2)));
	}
	tubeITA.setVertices(vertices);
    }
}
