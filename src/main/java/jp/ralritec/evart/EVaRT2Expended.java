/*
 * Extends EVaRT2 to decode frames itself, adding a settable center offset to marker and segment
 * positions, and to look up markers by name. unpackFrameOfData reads a frame in a fixed order and
 * checks each count against the bytes left before allocating. Marker names are filled in from the
 * body definitions. The name lookups build three hashtables from those definitions on first use.
 * They then read the marker at the mapped body and marker index from the latest or current frame,
 * and reject it when the name stored there differs. getObjectRotationAngle combines three named
 * markers into degree angles.
 */
package jp.ralritec.evart;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Hashtable;

/**EVaRT2クラスの拡張クラス 独自のマーカー名からの呼び出し等が可能 */
public class EVaRT2Expended extends EVaRT2 {
    
    /**
     * Field order read: frame number, bodies (name, markers of 3 floats, segments of 7 doubles,
     * DOF doubles), unidentified markers of 3 floats, analog shorts per sample and channel, then
     * force plates of 7 floats per sample. Every count goes through checkCount before its array is
     * allocated, so an impossible count throws BufferUnderflowException.
     */
    @Override
	protected FrameOfData unpackFrameOfData(ByteBuffer data, int length){
    	int i;
    	int j;
    	int start=0;
    	int strlen=0;
        FrameOfData fod = new FrameOfData();
        fod.Frame = data.getInt();
        fod.NumBodies = checkCount(data.getInt(), 12, data);
        fod.BodyDataArray = new BodyData[fod.NumBodies];
        for (i = 0; i < fod.NumBodies; i++) {
            BodyData body = new BodyData();
            //nullを排除するためにうまいことやる
            start=data.position() + data.arrayOffset();
            strlen = strlen(data);
            body.Name = new String(data.array(), start, strlen);
            body.NumMarkers = checkCount(data.getInt(), 12, data);

            body.Markers = new MarkerData[body.NumMarkers];
            for (j = 0; j < body.NumMarkers; j++) {
                body.Markers[j] = new MarkerData();
    			// Marker names come from the body definitions by index; a body or marker past
    			// their end, or one without definitions, gets an empty name.
    			if(mBodyDefs==null)
    		        mBodyDefs = getBodyDefs();
    			if(mBodyDefs != null && i < mBodyDefs.BodyDefs.length && j < mBodyDefs.BodyDefs[i].MarkerNames.length)
    				body.Markers[j].name = mBodyDefs.BodyDefs[i].MarkerNames[j].trim();
    			else
    				body.Markers[j].name = "";
                // The center offset is added to marker and segment positions only; segment angles,
                // lengths, DOFs and force data are stored as read.
                body.Markers[j].X = data.getFloat()+centerOffsetX;
                body.Markers[j].Y = data.getFloat()+centerOffsetY;
                body.Markers[j].Z = data.getFloat()+centerOffsetZ;
            }

            body.NumSegments = checkCount(data.getInt(), 56, data);
            body.Segments = new SegmentData[body.NumSegments];
            for (j = 0; j < body.NumSegments; j++) {
                body.Segments[j] = new SegmentData();
                body.Segments[j].X = data.getDouble()+centerOffsetX;
                body.Segments[j].Y = data.getDouble()+centerOffsetY;
                body.Segments[j].Z = data.getDouble()+centerOffsetZ;
                body.Segments[j].aX = data.getDouble();
                body.Segments[j].aY = data.getDouble();
                body.Segments[j].aZ = data.getDouble();
                body.Segments[j].Length = data.getDouble();
            }

            body.NumDofs = checkCount(data.getInt(), 8, data);
            body.Dofs = new double[body.NumDofs];
            for (j = 0; j < body.NumDofs; j++) {
                body.Dofs[j] = data.getDouble();
            }
            
            fod.BodyDataArray[i] = body;
        }
        
        fod.NumUnidentifiedMarkers = checkCount(data.getInt(), 12, data);
        fod.UnidentifiedMarkers = new MarkerData[fod.NumUnidentifiedMarkers];
        for (i = 0; i < fod.NumUnidentifiedMarkers; i++) {
            MarkerData marker = new MarkerData();
            marker.X = data.getFloat()+centerOffsetX;
            marker.Y = data.getFloat()+centerOffsetY;
            marker.Z = data.getFloat()+centerOffsetZ;
            fod.UnidentifiedMarkers[i] = marker;
        }

        AnalogDataPack pack = new AnalogDataPack();
        // A size of 0 makes the check reject only negative counts, since 0 bytes never exceeds
        // what remains.
        pack.NumAnalogChannels = checkCount(data.getInt(), 0, data);
        // Each sample needs 2 bytes per channel: 4 channels and 100 samples need 800 bytes. The
        // minimum of 1 still bounds the count when there are no channels.
        pack.NumAnalogSamples = checkCount(data.getInt(), Math.max(1L, (long) pack.NumAnalogChannels * 2), data);
        pack.AnalogSamples = new short[pack.NumAnalogSamples][pack.NumAnalogChannels];
        for (i = 0; i < pack.NumAnalogSamples; i++) {
            for (j = 0; j < pack.NumAnalogChannels; j++) {
                pack.AnalogSamples[i][j] = data.getShort();
            }
        }
                
        pack.NumForcePlates = checkCount(data.getInt(), 0, data);
        // Each plate takes 7 floats, 28 bytes per sample, bounded the same way as the analog
        // samples.
        pack.NumForceSamples = checkCount(data.getInt(), Math.max(1L, (long) pack.NumForcePlates * 28), data);
        pack.Forces = new ForceData[pack.NumForceSamples][pack.NumForcePlates];
        for (i = 0; i < pack.NumForceSamples; i++) {
            for (j = 0; j < pack.NumForcePlates; j++) {
                ForceData force = new ForceData();
                force.X = data.getFloat();
                force.Y = data.getFloat();
                force.Z = data.getFloat();
                force.fX = data.getFloat();
                force.fY = data.getFloat();
                force.fZ = data.getFloat();
                force.mZ = data.getFloat();
             
                pack.Forces[i][j] = force;
            }
        }
        
        fod.AnalogData = pack;
        
		return fod;
    }

    /**
     * elementSize is a long, so count * elementSize is computed in long and cannot wrap; 1000
     * bodies at 12 bytes need 12000 bytes remaining.
     */
    private static int checkCount(int count, long elementSize, ByteBuffer data) {
        if (count < 0 || count * elementSize > data.remaining())
            throw new BufferUnderflowException();
        return count;
    }
    
    /**
     * Keys are trimmed names. A marker name used in more than one body keeps the indices of the
     * last body that defines it.
     */
    private Hashtable<String,Integer> markerNameToBodyIndex;
    private Hashtable<String,Integer> markerNameToMarkerIndex;
    private Hashtable<String,Integer> bodyNameToBodyIndex;
    /**
     * Prefers the stored body definitions and otherwise asks getBodyDefs without storing the
     * result. With no definitions the tables stay null, so lookups return null or -1 and retry
     * this on the next call.
     */
    private void initMarkerNameHash(){
    	BodyDefs def=null;

    	if(mBodyDefs != null)
    		def = mBodyDefs;
    	else
    		 def = getBodyDefs();
  
    	if(def==null)
    		return;
    	
    	markerNameToBodyIndex=new Hashtable<String, Integer>();
    	markerNameToMarkerIndex=new Hashtable<String, Integer>();
    	bodyNameToBodyIndex=new Hashtable<String, Integer>();
    	
    	for(int i=0;i<def.NumBodyDefs;i++){
    		bodyNameToBodyIndex.put(def.BodyDefs[i].Name.trim(),i);
    		for(int j=0;j<def.BodyDefs[i].NumMarkers;j++){
    			markerNameToBodyIndex.put(def.BodyDefs[i].MarkerNames[j].trim(),i);
    			markerNameToMarkerIndex.put(def.BodyDefs[i].MarkerNames[j].trim(),j);
    		}
    	}

    }
    
	/**
	 * All zero by default. They are added while a frame is unpacked, so a change affects only
	 * frames decoded afterwards.
	 */
	private float centerOffsetX;
	private float centerOffsetY;
	private float centerOffsetZ;
	
	public EVaRT2Expended(){
		centerOffsetX=0.0f;
		centerOffsetY=0.0f;
		centerOffsetZ=0.0f;
	}
    /**
	 * frameOfDataからマーカー座標を取り出す
	 *
	 * @param f 取り出したいフレーム
	 * @param markerName　取り出したいマーカー名
	 * @param objName　取り出したい剛体名 (nullの場合すべての剛体を参照する)
	 * @return 抽出されたPointData(座標)、取り出せなかった場合はnull
	 */
    private PointData extractMarkerPoint(FrameOfData f, String markerName, String objName) {
    	// Without objName, the body index comes from the marker name; otherwise it comes from the
    	// body name. The marker index always comes from the marker-name table.
    	markerName = markerName.trim();
    	if(markerNameToBodyIndex==null)
    		return null;
    	Integer bodyIndex;
    	Integer markerIndex;
    	
  		if(objName == null)
			bodyIndex = markerNameToBodyIndex.get(markerName);
  		else
  			bodyIndex = bodyNameToBodyIndex.get(objName);
		
		if(bodyIndex!=null){
			markerIndex=markerNameToMarkerIndex.get(markerName);
			if(markerIndex!=null){
				PointData p=new PointData();
				// The indices must fall inside this frame's bodies and that body's markers;
				// otherwise the result is null.
				if(bodyIndex<f.NumBodies && markerIndex<f.BodyDataArray[bodyIndex].NumMarkers){
					if(!f.BodyDataArray[bodyIndex].Markers[markerIndex].name.equals(markerName))
						return null; // 入れ替わっている可能性があるのでnullを返す
					p.X=f.BodyDataArray[bodyIndex].Markers[markerIndex].X;
					p.Y=f.BodyDataArray[bodyIndex].Markers[markerIndex].Y;
					p.Z=f.BodyDataArray[bodyIndex].Markers[markerIndex].Z;
					return p;
				}
			}
		}
		return null;
    }
    /**
	 * 最新のframeOfDataからマーカー座標を取り出す
	 *
	 * @param markerName　取り出したいマーカー名
	 * @return 抽出されたPointData(座標)
	 */
    public PointData getMarkerPointByName(String markerName) {
    	// Uses the latest stored frame and falls back to getCurrentFrame only when none is stored.
    	FrameOfData f = mLatestFrameOfData != null ? mLatestFrameOfData : getCurrentFrame();
    	if(f==null)
    		return null;

    	if(markerNameToBodyIndex==null){
			initMarkerNameHash();
		}
		
    	return extractMarkerPoint(f,markerName,null);
    }
    /**
	 * 最新のframeOfDataからマーカー座標を取り出す(剛体名指定あり)
	 *
	 * @param markerName　取り出したいマーカー名
	 * @param bodyName　取り出したい剛体名 (nullの場合すべての剛体を参照する)
	 * @return 抽出されたPointData(座標)
	 */
    public PointData getMarkerPointByName(String markerName, String bodyName) {
	  FrameOfData f = mLatestFrameOfData != null ? mLatestFrameOfData : getCurrentFrame();
		if(f==null)
			return null;
		
		if(markerNameToBodyIndex==null){
			initMarkerNameHash();
		}
		
		return extractMarkerPoint(f,markerName,bodyName);
	}
    
    /**
	 * 現在のframeOfDataからマーカー座標を取り出す(シンクロモード/スレーブモード用)
	 *
	 * @param markerName　取り出したいマーカー名
	 * @return 抽出されたPointData(座標)
	 */
    public PointData getNewMarkerPointByName(String markerName) {
 	  // Always asks getCurrentFrame, unlike getMarkerPointByName.
 	  FrameOfData f = getCurrentFrame();
		if(f==null)
			return null;
		
		if(markerNameToBodyIndex==null){
			initMarkerNameHash();
		}
		
		return extractMarkerPoint(f,markerName,null);
	}
    /**
	 * 現在のframeOfDataからマーカー座標を取り出す(シンクロモード/スレーブモード、剛体名指定あり)
	 *
	 * @param markerName　取り出したいマーカー名
	 * @param bodyName　取り出したい剛体名 (nullの場合すべての剛体を参照する)
	 * @return 抽出されたPointData(座標)
	 */
    public PointData getNewMarkerPointByName(String markerName, String bodyName) {
 	  FrameOfData f = getCurrentFrame();
		if(f==null)
			return null;
		
		if(markerNameToBodyIndex==null){
			initMarkerNameHash();
		}
		
		return extractMarkerPoint(f,markerName,bodyName);
	} 
    
    /**
     * Same lookup as extractMarkerPoint with no body name, but it handles a null frame and builds
     * the tables itself.
     */
    private PointData extractMarkerPointByName(String markerName, FrameOfData f) {
		if(f==null)
			return null;
		if(markerNameToBodyIndex==null){
			initMarkerNameHash();
		}
		markerName = markerName.trim();
		if(markerNameToBodyIndex==null)
			return null;
		Integer bodyIndex=markerNameToBodyIndex.get(markerName);
		if(bodyIndex!=null){
			Integer markerIndex=markerNameToMarkerIndex.get(markerName);
			if(markerIndex!=null){
				PointData p=new PointData();
				if(bodyIndex<f.NumBodies && markerIndex<f.BodyDataArray[bodyIndex].NumMarkers){
					if(!f.BodyDataArray[bodyIndex].Markers[markerIndex].name.equals(markerName))
						return null;
					p.X=f.BodyDataArray[bodyIndex].Markers[markerIndex].X;
					p.Y=f.BodyDataArray[bodyIndex].Markers[markerIndex].Y;
					p.Z=f.BodyDataArray[bodyIndex].Markers[markerIndex].Z;
					return p;
				}
			}
		}
		return null;
    }
    
    /**
     * Returns the marker's index within its body, or -1 when there are no definitions or the
     * trimmed name is unknown.
     */
    public int getMarkerIndexByName(String markerName){
    	if(markerNameToMarkerIndex==null){
			initMarkerNameHash();
		}
    	if(markerNameToMarkerIndex!=null){
			Integer markerIndex=markerNameToMarkerIndex.get(markerName.trim());
			if(markerIndex!=null){
				return markerIndex;
			}
    	}
    	return -1;
    }
    
    /**
	 * frameOfDataから重心を利用したオブジェクトの回転角(オイラー角)を取り出すメソッド
	 *
	 * @param leftMarkerName　キャリブレーション時の左のマーカー名(回転行列への変換時に必要)
	 * @param rightMarkerName キャリブレーション時の右のマーカー名(回転行列への変換時に必要)
	 * @param centerMarkerName キャリブレーション時の頂点マーカー名(重心を利用した回転行列の定義時に利用)
	 * @param fetchingNewData fetchingNewDataがtrueの場合はgetNewMarkerPointByNameを、falseの場合はgetMarkerPointByNameを利用
	 * @return 抽出された回転角度(ただし重心の位置が変わった場合はマーカーの位置を利用して正しい回転角度を計算できない可能性が高い)
	 */
    public PointData getObjectRotationAngle(String leftMarkerName, String rightMarkerName, String centerMarkerName, boolean fetchingNewData) {
    	// With fetchingNewData false, each marker is taken from the latest frame first and from
    	// the current frame if missing there; with true, only the current frame is used.
    	PointData left,right;
    	if(fetchingNewData)
    		left = null;
    	else
    		left= getMarkerPointByName(leftMarkerName);
    	
    	if(left == null)
    		left = getNewMarkerPointByName(leftMarkerName);
    	
    	if(fetchingNewData)
    		right = null;
    	else
    		right= getMarkerPointByName(rightMarkerName);
    	
    	if(right == null)
    		right = getNewMarkerPointByName(rightMarkerName);
       	// left is reused to hold the midpoint of the left and right markers.
       	if(left!=null && right!=null ){
			PointData center=null;
			
	    	left.X = (left.X + right.X)/2;
	    	left.Y = (left.Y + right.Y)/2;
	    	left.Z = (left.Z + right.Z)/2;
	    	
	    	if(fetchingNewData)
	    		center=null;
	    	else
	    		center= getMarkerPointByName(centerMarkerName);
	    	
        	if(center==null)
        		center=getNewMarkerPointByName(centerMarkerName);
        	// A missing center marker gives an all-zero point, which reads the same as zero
        	// angles.
        	if(center==null)
        		return new PointData();

			//centerの値を重心位置に変更する
    		center.X=left.X-center.X;
    		center.Y=left.Y-center.Y;
    		center.Z=left.Z-center.Z;
    		
    		// Components are rotated to (Y, Z, X) before each atan2. Midpoint (0,0,10) with center
    		// marker at the origin gives roX=0, roY=10, roZ=0, so the angles are X=90, Y=0 and
    		// Z=0.
    		float roX=center.Y;
    		float roY=center.Z;
    		float roZ=center.X;
    		
    		center.X=(float) (Math.atan2(roY, roX)/Math.PI*180);
    		center.Y=(float) (Math.atan2(roZ, roY)/Math.PI*180);
    		center.Z=(float) (Math.atan2(roX, roZ)/Math.PI*180);
			
    		return center;
    	}
    	return new PointData();
    }
    
    /**
	 * 基準座標(原点)をずらすメソッド(基準座標を変更した後の最初のフレームから有効となる)
	 *
	 * @param x X軸方向へのオフセット(単位 mm)
	 * @param y Y軸方向へのオフセット(単位 mm)
	 * @param z Z軸方向へのオフセット(単位 mm)
	 * @param absolute trueの場合は絶対値での指定、falseの場合は、移動した基準座標(原点)からの距離での指定となる
	 */
    public void setCenterOffset(float x, float y, float z, boolean absolute){
    	// Absolute mode replaces the offset and relative mode adds to it: (10,0,0,true) followed
    	// by (5,0,0,false) leaves X at 15.
    	if(absolute){
    		centerOffsetX=x;
    		centerOffsetY=y;
    		centerOffsetZ=z;
    	}else{
    		centerOffsetX+=x;
    		centerOffsetY+=y;
    		centerOffsetZ+=z;
    	}
    }
    
    /**
     * A null frame falls back to mFrameOfData. Names come back in body order, with an empty array
     * when there is no frame at all.
     */
    public String[] getObjectNameList(FrameOfData f){
    	if(f==null)
    		f=mFrameOfData;
    	
    	if(f==null)
    		return new String[0];
    	
    	String names[]=new String[f.BodyDataArray.length];
    		
    	for(int i=0;i<f.BodyDataArray.length;i++){
    		names[i]=f.BodyDataArray[i].Name;
    	}
		return names;
    }
    
    /**
     * Copies VERSION_NUMBER into the caller's array, which must be at least that long or arraycopy
     * throws; it always returns 0.
     */
    @Override
	public int getSdkVersion(byte[] version){
		System.arraycopy(VERSION_NUMBER, 0, version, 0, VERSION_NUMBER.length);
		return 0;
	}



}
