/*
 * Static helpers over raw ArrayLists, plus writers for text files. reverse, duplicate, subtract,
 * stitch, connect and sort return new lists, while appendVector and appendVectorWithoutDuplication
 * add into their first argument and return it. Membership tests use contains, so element equality
 * follows equals.
 */
package board;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class Util {
	public static ArrayList reverseVector(ArrayList vector)
	{
		ArrayList new_vector = new ArrayList();
		int i;
		int size = vector.size();
		for(i=0;i<size;i++)
		{
			new_vector.add( vector.get(size-i-1) );
		}
		return new_vector;
	}

	public static ArrayList duplicateVector(ArrayList vector)
	{
		// clone gives a shallow copy: a new list holding the same element objects.
		return (ArrayList)vector.clone();
	}

	public static ArrayList subtractVector(ArrayList vector0,ArrayList vector1)
	{	// subtract elements of vector1 from elements of vector0
		ArrayList vector = new ArrayList();
		int i;
		for(i=0;i<vector0.size();i++)
		{	Object element = vector0.get(i);
		
			// Keeps vector0's order and its repeats; an element is dropped if any equal element is
			// in vector1.
			if( !vector1.contains(element) )
			{	vector.add(element);
			}
		}
		return vector;
	}
	
	/**
	 * Interleaves the two lists and then continues with the longer one's tail, e.g. [a,b,c] and
	 * [x] give [a,x,b,c].
	 */
	public static ArrayList stitchVector(ArrayList vector0,ArrayList vector1)
	{
		ArrayList new_vector = new ArrayList();
		int i;
		for(i=0;i<Math.max(vector0.size(),vector1.size());i++)
		{
			if( i < vector0.size() )
			{
				new_vector.add( vector0.get(i) );
			}
			if( i < vector1.size() )
			{
				new_vector.add( vector1.get(i) );
			}
		}
		return new_vector;
	}
	
	public static ArrayList connectVector(ArrayList vector0,ArrayList vector1)
	{
		// same as duplicate vector0 and append vector1 to it
		ArrayList new_vector = duplicateVector(vector0);
		int i;
		int size = vector1.size();
		for(i=0;i<size;i++)
		{
			new_vector.add( vector1.get(i) );
		}
		return new_vector;
	}

	public static ArrayList appendVector(ArrayList vector0,ArrayList vector1)
	{	int i;
		int size = vector1.size();
		for(i=0;i<size;i++)
		{
			vector0.add( vector1.get(i) );
		}
		return vector0;
	}
	
	/**
	 * True when each element of a equals some element of b; an empty a gives true, and repeats in
	 * a are not counted.
	 */
	public static boolean isSubsetVector(ArrayList a,ArrayList b)
	{	int i;
		for(i=0;i<a.size();i++)
		{	if( !b.contains(a.get(i)) ){ return false; }
		}
		return true;
	}
	
	public static ArrayList appendVectorWithoutDuplication(ArrayList vector0,ArrayList vector1)
	{	// append elements of vector1 to vector0 if there is no element of same value in vector0
		int i;
		int size = vector1.size();
		for(i=0;i<size;i++)
		{
			// vector0 grows as items are added, so repeats inside vector1 are also added only
			// once.
			if( !vector0.contains( vector1.get(i)))
			{	vector0.add( vector1.get(i));
			}
		}
		return vector0;
	}
	
	/**
	 * Repeated add or subtract of m until 0 <= n < m, e.g. mod(-3, 5) = 2. Takes about |n|/m steps,
	 * and a negative m never ends.
	 */
	public static int mod(int n, int m)
	{	// n>=0 case, ok. 
		if( m == 0 ){ System.out.println("Util.mod by 0"); return 0; }	// to avoid hang-up
		while(true){
			// Each pass moves n by one m toward [0, m); for m = 5, 12 becomes 7 then 2, and -3
			// becomes 2.
			if( n >= 0 && n < m ){ break; }
			if( n >= m ){ n -= m; }
			if( n < 0 ){ n += m; }
		}
		return n;
	}
	
	public static boolean equivalentVector(ArrayList v0,ArrayList v1)
	{	// check if two vectors have same elements
		// Only size and one-way containment are checked; counts are not compared, so [a,a,b] and
		// [a,b,b] are equivalent while [a,b] and [a,b,b] are not.
		if( v0.size() != v1.size() ){ return false; }
		int i;
		for(i=0;i<v0.size();i++)
		{	Object a = v0.get(i);
			if( !v1.contains(a) ){ return false; }
		}
		return true;
	}
	
	public static void printVector(ArrayList vector)
	{	int i;
		int size = vector.size();
		for(i=0;i<size;i++)
		{	System.out.print("," + vector.get(i));
		}
		System.out.println("");
	}
	
	/**
	 * Copies into an array for Arrays.sort, which is stable for objects, and returns a new list,
	 * leaving the input in its order.
	 */
	public static ArrayList sort(ArrayList vector, Comparator comparator)
	{
		Object[] array = new Object[vector.size()];
		int i;
		for(i=0;i<vector.size();i++)
		{
			array[i] = vector.get(i);
		}
		Arrays.sort(array,comparator);
		
		ArrayList result = new ArrayList();
		for(i=0;i<array.length;i++)
		{
			result.add(array[i]);
		}
		return result;
	}
	
	/**
	 * On IOException the message is printed.
	 */
	static void store(double[][] m, String filename)
	{
		try ( BufferedWriter out = new BufferedWriter( new FileWriter(filename) ) )
		{
			int i,j;
			// Each row becomes one line with every value preceded by a space, e.g. {{1,2}} writes
			// " 1.0 2.0".
			for(i=0;i<m.length;i++){
				for(j=0;j<m[i].length;j++){
					out.write(" " + m[i][j]);
				}
				out.newLine();
			}
			out.flush();
			out.close();
		}
		catch( IOException e )
		{
			System.out.print("IO Error " + e );
		}
	}
	
	static void store(ArrayList lines, String filename)
	{
		try ( BufferedWriter out = new BufferedWriter( new FileWriter(filename) ) )
		{
			int i;
			for(i=0;i<lines.size();i++){
				// Each element must be a String or the cast throws ClassCastException, which is
				// not caught here.
				String line = (String)lines.get(i);
				out.write( line );
				out.newLine();
			}
			out.flush();
			out.close();
		}
		catch( IOException e )
		{
			System.out.print("IO Error " + e );
		}
	}
}
