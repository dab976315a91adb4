/*
 * Places a column of child groups on a circular arc that runs from the kernel's position toward a
 * 2D knob measured along the kernel's normal and its side, normal × up. The 2N+1 children sit at
 * index N+i for i from −N to N, and the arc ends at the knob and at its mirror across the normal.
 * set_kernel builds and places the children, while set_knob only stores the knob until
 * update_children_positions runs.
 */
package ui;

import teddy.Vector2D;
import teddy.Vector3D;

public class Column extends Group
{
	Column()
	{
	}
	
	Column(Callafen _kernel)
	{
		set_kernel(_kernel);
	}
	
	void set_kernel(Callafen kernel)
	{
		// Copies the kernel, so later changes to the caller's Callafen do not move this column.
		this.kernel = new Callafen(kernel);
		
		create_children();
		update_children_positions();
	}
	
	Group duplicate()
	{
		Column new_group = new Column();
		// Copied first because set_kernel places the children from the current knob.
		new_group.knob = new Vector2D(knob);
		new_group.set_kernel(kernel);
		return new_group;
	}
	
	void create_children()
	{
		for (int i = 0; i < N * 2 + 1; i++)
		{
			Group subgroup = new Group();
			subgroup.kernel = new Callafen(kernel.position, kernel.normal, kernel.up);
			subgroup.kernel.is_column = true;
			
			groups.add(subgroup);
		}
	}
	
	
	// Places the children on a circular arc through the kernel, bent according to the knob.
	void update_children_positions()
	{
		double x = knob.x;
		double y = knob.y;
		
		// This is the circle centred on the normal line that passes through both the kernel
		// position and the knob. For example, knob (1, 1) gives r = 1 and ANGLE = π/2, so child
		// i=N lands at centre + side, which is the knob.
		double r = (x * x + y * y) / (2 * x);
		
		kernel.normal.normalize();
		Vector3D center = Vector3D.add(kernel.position, Vector3D.multiply(kernel.normal, r));
		
		double ANGLE = Math.PI - 2 * Math.atan(Math.abs(y) / x);
		
		// With y = 0, ANGLE is π and the ends i = ±N coincide, so the duplicate last child is
		// dropped; it is restored once y is nonzero.
		if (y == 0 && groups.size() == (2 * N + 1))
		{
			groups.remove(2 * N);
		}
		else if (y != 0 && groups.size() == (2 * N))
		{
			Group subgroup = new Group();
			subgroup.kernel = new Callafen(kernel.position, kernel.normal, kernel.up);
			subgroup.kernel.is_column = true;
			
			groups.add(subgroup);
		}
		
		for (int i = -N; i <= N; i++)
		{
			if (y == 0 && i == N)
			{
				continue;
			}
			
			double angle = ANGLE * i / N;
			
			Vector3D x_vec = Vector3D.multiply(kernel.normal, -Math.cos(angle));
			Vector3D y_vec = Vector3D.multiply(Vector3D.cross_product(kernel.normal, kernel.up), Math.sin(angle));
			Vector3D normal = Vector3D.normalize(Vector3D.add(x_vec, y_vec));
			
			// i = 0 gives normal −kernel.normal, which puts the middle child on the kernel
			// position.
			Vector3D position = Vector3D.add(center, Vector3D.multiply(normal, r));
			
			groups.get(N + i).kernel.position = position;
			
			groups.get(N + i).kernel.normal = normal;
		}
	}
	
	Vector2D knob = new Vector2D(0.5, 0);
	
	Vector3D get_knob()
	{
		Vector3D pos = kernel.position;
		
		Vector3D side = Vector3D.cross_product(kernel.normal, kernel.up);
		pos = Vector3D.add(pos, Vector3D.multiply(kernel.normal, knob.x), Vector3D.multiply(side, knob.y));
		
		return pos;
	}
	
	void set_knob(Vector3D knob_position)
	{
		Vector3D vec = new Vector3D(kernel.position, knob_position);
		Vector3D side = Vector3D.cross_product(kernel.normal, kernel.up);
		knob.x = Vector3D.dot_product(kernel.normal, vec);
		knob.y = Vector3D.dot_product(side, vec);
	}
	
	static int N = 6;
}
