/*
 * Keeps copies of two sample curves and picks a position along them: smoothLines runs a moving
 * average over both in place, while findBestPoint and getValueAt score a position as half the
 * second curve's value plus how far the first curve lies below its own maximum. next supplies the
 * single step that lets findBestPoint walk toward its end index from either side.
 */
package jm.segmentation;

class DoubleLine {
	
	double[] line1 = null;
	double[] line2 = null;
	
	public DoubleLine( double[] l1, double[] l2 ) {
		
		copyFrom( l1, l2 );
		
	}
	
	/**
	 * The arrays are copied element by element, so later changes to the caller's arrays do not
	 * reach this object; the two curves may differ in length.
	 */
	public void copyFrom( double[] l1, double[] l2 ) {
		
		line1 = new double[l1.length];
		line2 = new double[l2.length];
		
		// copy data
		for( int i=0; i<l1.length; i++ )
			line1[i] = l1[i];		
		for( int i=0; i<l2.length; i++ )
			line2[i] = l2[i];		
		
	}
	
	/**
	 * Scans from idxStart toward idxEnd, excluding idxEnd itself. With idxStart equal to idxEnd no
	 * position is visited and -1 is returned.
	 */
	public int findBestPoint( int idxStart, int idxEnd ) {
		
		int idxGoodMax = -1;
		
		// find best max in line 1
		int idx = idxStart;
		double line1Max = 0;
		while( idx != idxEnd && idx < line1.length ) {
			if( line1[idx] > line1Max ) line1Max = line1[idx];
			idx = next( idxStart, idxEnd, idx );
		}
		
		// find end-point
		idx = idxStart;
		// Double.MIN_VALUE is the smallest positive double, so only positive scores can be chosen.
		// Example: line1Max 10, line1[idx] 4, line2[idx] 6 scores 6/2 + (10 - 4) = 9.
		double absMax = Double.MIN_VALUE;
		while( idx != idxEnd && idx < line1.length && idx < line2.length ) {
			double val = (line2[idx] / 2 + ( line1Max - line1[idx] ) );
			if( val > absMax ) {
				absMax = val;
				idxGoodMax = idx;
			}
			idx = next( idxStart, idxEnd, idx );
		}
		
		// return position with best absolute height
		return idxGoodMax;
		
	}
	
	public double getValueAt( int idxPos ) {
		
		int idx = 0;
		int idxStart = 0;
		int idxEnd = line1.length-1;
		
		// find best max in line 1
		double line1Max = 0;
		// The maximum is taken over indices 0 to length-2, because the loop stops on reaching
		// idxEnd.
		while( idx != idxEnd ) {
			if( line1[idx] > line1Max ) line1Max = line1[idx];
			idx = next( idxStart, idxEnd, idx );
		}
		
		// get value
		double val = (line2[idxPos] / 2 + ( line1Max - line1[idxPos] ) );
		return val;
		
	}
		
	public void smoothLines( int range ) {
		
		// smooth line 1
		for( int i=0; i<line1.length; i++ ) {
			double floatingMid = 0;
			for( int j=0; j<range; j++ ) {
				// The window of range samples is centred on i, and indices outside the array are
				// shifted by range: with range 5 at i = 0, pos -2 becomes 3 and -1 becomes 4. The
				// result replaces line1[i] at once, so later windows read values that are already
				// smoothed.
				int pos = i-range/2+j;
				if( pos < 0 ) pos += range;
				if( pos >= line1.length ) pos -= range;
				floatingMid += line1[pos];
			}
			floatingMid /= range;
			line1[i] = floatingMid;
		}
		
		// smooth line 2
		for( int i=0; i<line2.length; i++ ) {
			double floatingMid = 0;
			for( int j=0; j<range; j++ ) {
				int pos = i-range/2+j;
				if( pos < 0 ) pos += range;
				if( pos >= line2.length ) pos -= range;
				floatingMid += line2[pos];
			}
			floatingMid /= range;
			line2[i] = floatingMid;
		}
		
	}
	
	/**
	 * Steps one index toward idxEnd, up when idxStart is below it and down when above; with equal
	 * ends the index stays put.
	 */
	public int next( int idxStart, int idxEnd, int idx ) {
		
		if( idxStart < idxEnd ) {
			idx++;
			return idx;
		}
		
		if( idxStart > idxEnd ) {
			idx--;
			return idx;
		}
		
		return idx;
		
	} 
	
}
