/*
 * Stand-alone helpers over ArrayList and Vector plus small numeric routines and plain-text file
 * writers, with no state shared between them. Most list helpers return a new collection and leave
 * their input unchanged, while appendVector alters its first argument. The store overloads write
 * rounded numbers or text lines and report I/O errors on standard output instead of throwing.
 */
package teddy;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public class Util {

    public static ArrayList reverse(ArrayList list) {
        ArrayList reversed = new ArrayList();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            reversed.add(list.get(size - i - 1));
        }
        return reversed;
    }

    public static Vector reverseVector(Vector vector) {
        Vector new_vector = new Vector();
        int size = vector.size();
        for (int i = 0; i < size; i++) {
            new_vector.addElement(vector.elementAt(size - i - 1));
        }
        return new_vector;
    }

    public static Vector duplicateVector(Vector vector) {
        // Vector.clone is a shallow copy: the new Vector holds the same element objects.
        return (Vector) vector.clone();
    }

    //connect two vectors
    public static Vector connectVector(Vector vector0, Vector vector1) {
        Vector new_vector = duplicateVector(vector0);

        int size = vector1.size();
        for (int i = 0; i < size; i++) {
            new_vector.addElement(vector1.elementAt(i));
        }
        return new_vector;
    }

    /**
     * Unlike connectVector, adds to vector0 itself and returns that same object.
     */
    public static Vector appendVector(Vector vector0, Vector vector1) {
        int size = vector1.size();
        for (int i = 0; i < size; i++) {
            vector0.addElement(vector1.elementAt(i));
        }
        return vector0;
    }


    public static boolean isSubsetVector(Vector a, Vector b) {   // is the set "a" a subset of the set "b" ?
        // Membership uses contains, so elements match by equals; an empty a is always a subset.
        for (int i = 0; i < a.size(); i++) {
            if (!b.contains(a.elementAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static Vector removeOneElement(Vector vector, Object element) {
        Vector new_vector = new Vector();
        int size = vector.size();
        boolean done = false;
        for (int i = 0; i < size; i++) {
            Object object = vector.elementAt(i);
            // Matches by reference rather than equals, and the done flag removes only the first
            // match; if nothing matches, the result is a plain copy.
            if (object == element && !done) {
                done = true;
            } else {
                new_vector.addElement(object);
            }
        }
        return new_vector;
    }

    public static int mod(int n, int m) {
        // m must be positive, or the loop never ends. Steps one m at a time, e.g. mod(-3, 5) adds
        // 5 once giving 2, and mod(12, 5) subtracts twice giving 2.
        while (n < 0 || n >= m) {
            if (n >= m) {
                n -= m;
            }
            if (n < 0) {
                n += m;
            }
        }
        return n;
    }

    public static double min(double a, double b, double c) {
        return Math.min(Math.min(a, b), c);
    }

    public static int sign(double a) {
        if (a > 0) {
            return 1;
        } else if (a < 0) {
            return -1;
        }
        return 0;
    }

    public static boolean equivalentVector(Vector v0, Vector v1) { // have same element(s)
        // Compares size and one-way membership only, so multiplicity is ignored: [a, a] and [a, b]
        // count as equivalent.
        if (v0.size() != v1.size()) {
            return false;
        }
        for (int i = 0; i < v0.size(); i++) {
            Object a = v0.elementAt(i);
            if (!v1.contains(a)) {
                return false;
            }
        }
        return true;
    }

    public static void printVector(Vector vector){
        int size=vector.size();
        for(int i=0;i<size;i++){
            // Each element is preceded by a comma, so the printed line begins with one.
            System.out.print(","+vector.elementAt(i));
        }
        System.out.println("");
    }
    
    public static Vector shuffleVector(Vector vector) {
        // Works on a copy so the caller's Vector stays intact; each step draws a random index
        // among the remaining elements and moves that element to the result.
        vector = duplicateVector(vector);
        Vector new_vector = new Vector();
        int size = vector.size();
        for (int i = 0; i < size; i++) {
            int n = (int) (Math.random() * vector.size());
            new_vector.addElement(vector.elementAt(n));
            vector.removeElementAt(n);
        }
        return new_vector;
    }

    public static ArrayList shuffle(ArrayList vector) {
        // Same draw-and-remove scheme as shuffleVector, on a copied ArrayList.
        ArrayList temp=new ArrayList();
        temp.addAll(vector);
        vector=temp;
        ArrayList new_vector = new ArrayList();
        int size = vector.size();
        for (int i = 0; i < size; i++) {
            int n = (int) (Math.random() * vector.size());
            new_vector.add(vector.get(n));
            vector.remove(n);
        }
        return new_vector;
    }

    static Vector ArrayListToVector(ArrayList list){
        Vector vector=new Vector();
        vector.addAll(list);
        return vector;
    }

    static ArrayList VectorToArrayList(Vector vector){
        ArrayList list=new ArrayList();
        list.addAll(vector);
        return list;
    }



    static void store(double[][] m, String filename) {
        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(filename));
            for (int i = 0; i < m.length; i++) {
                for (int j = 0; j < m[i].length; j++) {
                    // Each value gets a leading space, and each row of m becomes one line.
                    out.write(" " + round(m[i][j]));
                }
                out.newLine();
            }
            out.flush();
            out.close();

        } catch (IOException e) {
            // Only IOException is caught; the failure is printed and the method returns normally.
            System.out.print("IO Error " + e);
        }
    }

    static void store(double[] m, String filename) {
        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(filename));
            for (int i = 0; i < m.length; i++) {
                // Unlike the matrix overload, all values go on a single line.
                out.write(" " + round(m[i]));
            }
            out.newLine();
            out.flush();
            out.close();
        } catch (IOException e) {
            System.out.print("IO Error " + e);
        }

    }

    static double round(double x) {
        // Rounds to two decimals with halves going up: 1.234 gives floor(123.9)/100 = 1.23, and
        // -0.125 gives floor(-12.0)/100 = -0.12.
        return Math.floor(x * 100 + 0.5) / 100.0;
    }

    static void store(ArrayList lines, String filename) {
        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(filename));
            for (int i = 0; i < lines.size(); i++) {
                // Each element is cast to String, so a non-String entry throws ClassCastException,
                // which the IOException handler does not catch.
                out.write((String) lines.get(i));
                out.newLine();
            }
            out.flush();
            out.close();
        } catch (IOException e) {
            System.out.print("IO Error " + e);
        }

    }

 
}
