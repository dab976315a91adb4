/*
 * Stores one rigid body of a frame: its name, markers, segments, degree-of-freedom values and
 * residuals. getCenterOfBody returns a new point at the first marker's position.
 * getCenterOfBodyOLD finds the two markers farthest apart and returns their midpoint. For that
 * search, distanceOfMarkers caches each pair's distance in a lazily built table.
 */
package jp.ralritec.evart;

/**フレームに含まれる 各剛体の情報を格納するクラス*/
public class BodyData {
	/**剛体名*/
	public String Name;
	
	/**マーカ数*/
	public int NumMarkers;
	/**各マーカーの情報を格納する*/
	public MarkerData[] Markers;
	
	/**平均マーカ残差(mm)*/
	public float AvgMarkerResidual;
	
	/**リンク数*/
	public int NumSegments;
	/**各リンクの情報を格納する*/
	public SegmentData[] Segments;
	
	/**自由度の種類－－並進のみ--Tx, Ty, Tz (3dof)   回転のみ===rX, rY, rZ (3dof) --*/
	/**自由度の種類－－位置・方向 -- Tx, Ty, Tz, rX, rY, rZ (6dof) -- */
	public int NumDofs;
	/**各剛体における自由度の値を格納する*/
	public double[] Dofs; 
	
	/**平均自由度残差*/
	public float AvgDofResidual;
	/**最適化計算時の繰り返し回数*/
	public int NumIterations;
	
	public PointData getCenterOfBody(String leftMarker, String rightMarker){
		if (Markers!=null && Markers.length>0) {
			int cur1, cur2;
			PointData p=new PointData();
			cur1 = cur2 = 0;
			p.X = (Markers[cur1].X + Markers[cur2].X)/2;
			p.Y = (Markers[cur1].Y + Markers[cur2].Y)/2;
			p.Z = (Markers[cur1].Z + Markers[cur2].Z)/2;
			return p;
		}

		return null;
	}
	public PointData getCenterOfBodyOLD(){
		if (Markers!=null && Markers.length>0) {
			int cur1, cur2, maxMarkerIndex1, maxMarkerIndex2;
			double tempDistance,maxDistance;
			PointData p=new PointData();
			cur1 = cur2 = maxMarkerIndex1 = maxMarkerIndex2 = 0;
			maxDistance = 0;
			
			// Scans every ordered pair; only a strictly greater distance replaces the best, so
			// ties keep the first pair found. If all markers coincide, both indices stay 0 and
			// marker 0 is returned.
			for (cur1=0; cur1<Markers.length; cur1++) 
				for (cur2=0; cur2<Markers.length; cur2++) {
					tempDistance = distanceOfMarkers(cur1,cur2);
					if (tempDistance>maxDistance) {
						maxDistance = tempDistance;
						maxMarkerIndex1 = cur1;
						maxMarkerIndex2 = cur2;
					}
				}
	
			p.X = (Markers[maxMarkerIndex1].X + Markers[maxMarkerIndex2].X)/2;
			p.Y = (Markers[maxMarkerIndex1].Y + Markers[maxMarkerIndex2].Y)/2;
			p.Z = (Markers[maxMarkerIndex1].Z + Markers[maxMarkerIndex2].Z)/2;
			return p;
		}

		return null;
	}
	
	/**
	 * The cache is sized from NumMarkers on first use and never resized, so NumMarkers must not be
	 * smaller than Markers.length.
	 */
	private double distanceOfMarkers(int index1, int index2){
		//initialize the cache array
		if(cache == null){
			cache=new double[NumMarkers][NumMarkers];
			for(int i=0;i<NumMarkers;i++){
				for(int j=0;j<NumMarkers;j++){
					cache[i][j]=-1;
				}
			}
		}

		// -1 marks an entry not yet computed; real distances are never negative, so it cannot
		// clash with one.
		if(cache[index1][index2] == -1){
			// The result fills both [i][j] and [j][i]; markers at (0,0,0) and (3,4,0) store 5 in
			// both entries.
			return cache[index1][index2]=
				cache[index2][index1]=
						Math.sqrt(
						Math.pow(Math.abs(Markers[index1].X - Markers[index2].X),2)+
						Math.pow(Math.abs(Markers[index1].Y - Markers[index2].Y),2)+
						Math.pow(Math.abs(Markers[index1].Z - Markers[index2].Z),2) );
					
		}else{
			return cache[index1][index2];
		}
	}
	
	private double[][] cache;
}
