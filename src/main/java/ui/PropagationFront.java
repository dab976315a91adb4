package ui;

import callafen.fEdge;
import callafen.fFace;

import java.util.HashSet;

/**
 * One pending step of propagating across faces: from face, across edge, into the candidate set.
 */
class PropagationFront  {
    fFace face;       // source of propagation
    fEdge edge;       // edge along which the propagation will start
    HashSet faces;  // collection of faces along which the propagation will proceed

    PropagationFront(fFace face, fEdge edge, HashSet faces) {
	this.face = face;
	this.edge = edge;
	this.faces = faces;
    }

}
