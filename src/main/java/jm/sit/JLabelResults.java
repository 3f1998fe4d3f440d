/*
 * Draws one or two time curves of gray values onto a plot area with a left and a bottom axis, and
 * shows the mouse position converted back into seconds and gray values. Callers set the value
 * ranges with setXScale and setYScale, hand over the data per half (0 for left, 1 for right) and
 * switch curve kinds on or off; every setter repaints. paint clears the label, draws axes, tick
 * marks, info text, legend and coordinates, then the selected curves through drawGraph and
 * drawStdDev. The fields x, y, w, h and margin are shared scratch values that paint and the draw
 * methods recompute on each call.
 */
package jm.sit;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JLabel;

public class JLabelResults extends JLabel implements MouseListener, MouseMotionListener {

	// local vars
	private int xMarks = 25; // minimum 3
	/**
	 * The setters accept only values above 2; smaller values are ignored and the old count stays.
	 */
	private int yMarks = 10; // minimum 3
	/**
	 * Width in pixels of the band that holds the tick marks; the left and bottom borders sit this
	 * far inside the edges.
	 */
	private int space = 4; // default: 4
	private Font verySmallFont = new Font( "Dialog", Font.PLAIN, 8 );
	private Font smallFont = new Font( "Dialog", Font.PLAIN, 10 );
	private Font normalFont = new Font( "Dialog", Font.PLAIN, 12 );
	private Color colorAverageLeft = new Color( 120, 0, 0 );
	private Color colorDeviationLeft = new Color( 0, 120, 0 );
	private Color colorAverageRight = new Color( 100, 0, 0 );
	private Color colorDeviationRight = new Color( 0, 100, 0 );
	private Rectangle rec = null;
	private int x, y, w, h, margin;
	private String infoLine = null;
	private double[] averageGrayLeft = null;
	private double[] standardDevLeft = null;
	private double[] averageGrayRight = null;
	private double[] standardDevRight = null;
	private int minX, maxX;
	private int minY, maxY;
	private boolean showAverageGray = false;
	private boolean showStandardDeviation = false;
	private boolean showMarks = true;
	private boolean showNullValues = true;
	
	// mouse interaction
	private int mouseX, mouseY;
	private boolean mouseOver = false;
	
	// scale factors
	private double devScaleFactor = 1.0D; // default
	
	// constructor
	public JLabelResults() {
		
		// listeners
		addMouseListener( this );
		addMouseMotionListener( this );
		
	}
	
	// methods
	public void paint( Graphics g ) {
		
		// get clip bounds
		rec = g.getClipBounds();
		margin = space;
		x = rec.x;
		y = rec.y;
		w = getWidth();
		h = getHeight();
		
		// clean up
		g.setColor( this.getBackground() );
		g.fillRect( x, y, w, h );
		
		// draw frame & pure marks		
		g.setColor( this.getForeground() );
		g.drawLine( 0+margin, 0, 0+margin, h ); 										// left border
		g.drawLine( 0, h-margin-1, w, h-margin-1 ); 										// bottom border
		// Spacing is a double so rounding errors do not add up: with h 200 and margin 4, ticks
		// fall every 195/9, about 21.67 pixels, at 0, 22, 43 and onward while p stays below 195.
		double adder = (double) ( h-margin-1 ) / ( yMarks-1 );
		for( double p=0; p<h-margin-1; p+=adder ) { 										// left y-axis marks
			int i = (int) Math.round( p );
			g.drawLine( 0, i, 0+margin, i ); 											// mark on left border
		}
		adder = (double) ( w-margin-1 ) / ( xMarks-1 );
		// X ticks are laid out from the right edge leftward and stop before the left border.
		for( double p=w-1; p>margin; p-=adder ) { 							// bottom x-axis marks
			int i = (int) Math.round( p );
			g.drawLine( i, h-1, i, h-margin-1 ); 										// mark on bottom border
		}
		
		// info line
		g.setFont( smallFont );
		if( infoLine != null )
			g.drawString( infoLine, margin + 8, 8 );
		
		// draw index
		drawIndex( g );
		
		// draw mouse position
		drawCoordinates( g );
				
		// check whether any curve will be shown
		boolean noCurveDrawn = true;
		boolean averageDataAvailable = false;
		boolean deviationDataAvailable = false;
		
		// draw average gray values
		if( showAverageGray ) {
			averageDataAvailable = true;
			if( averageGrayLeft != null ) {
				// draw graph
				drawGraph( g, "o", colorAverageLeft, averageGrayLeft );
				noCurveDrawn = false;
			}
			if( averageGrayRight != null ) {
				// draw graph
				drawGraph( g, "x", colorAverageRight, averageGrayRight );
				noCurveDrawn = false;
			}
		}
		
		// draw standard deviation
		if( showStandardDeviation ) {
			deviationDataAvailable = true;
			if( standardDevLeft != null && averageGrayLeft != null ) {
				// draw graph
				drawStdDev( g, "o", 0, colorDeviationLeft, averageGrayLeft, standardDevLeft );
				noCurveDrawn = false;
			}
			if( standardDevRight != null && averageGrayRight != null ) {
				// draw graph
				drawStdDev( g, "x", 1, colorDeviationRight, averageGrayRight, standardDevRight );
				noCurveDrawn = false;
			}
		}
		
		// print warnings into curve area
		if( noCurveDrawn ) {
			g.setFont( normalFont );
			g.setColor( Color.orange );
			if( !showAverageGray && !showStandardDeviation )
				g.drawString( "no items selected", w/3, h/2 - margin - 10 );
			else g.drawString( "no data available", w/3, h/2 - margin - 10 );
		}
		
	}
	
	public void setXMarks( int m ) { if( m > 2 ) { xMarks = m; repaint(); } }	
	public int getXMarks() { return xMarks; }
	
	public void setYMarks( int m ) { if( m > 2 ) { yMarks = m; repaint(); } }
	public void setYScale( int min, int max ) { minY = min; maxY = max; repaint(); }		
	
	public void setDevScaleFactor( double s ) { devScaleFactor = s; repaint(); }
		
	private void drawIndex( Graphics g ) {
		
		// text		
		g.setFont( verySmallFont );
		
		// cross mark
		g.setColor( colorAverageRight );
		// The legend is right-aligned by measuring the longer label, so both labels start at the
		// same x.
		int textPosX = getWidth() - getFontMetrics( verySmallFont ).stringWidth( " - right" );
		int x = textPosX - 3;
		int y = getHeight() - space - 8;
		g.drawLine( x-1, y-1, x+1, y+1 );
		g.drawLine( x-1, y+1, x+1, y-1 );
		g.drawString( " - left", textPosX, y+2 );
		
		// square mark
		g.setColor( colorAverageLeft );
		y -= 10;
		g.drawLine( x-1, y-1, x+1, y-1 );
		g.drawLine( x-1, y+1, x+1, y+1 );
		g.drawLine( x-1, y-1, x-1, y+1 );
		g.drawLine( x+1, y-1, x+1, y+1 );
		g.drawString( " - right", textPosX, y+2 );
		
	}
	
	private void drawCoordinates( Graphics g ) {
		
		// show mouse position in value coordinates
		if( mouseOver ) {
			
			// pixel positions
			int px = mouseX - space;
			int py = getHeight() - space - mouseY;
			
			// scale
			double valX = (double) ( maxX - minX ) / ( getWidth() - space - 1 ) * px;
			double valY = (double) ( maxY - minY ) / ( getHeight() - space - 1 ) * py;
			
			// offset correction
			valX = minX + valX;
			valY = minY + valY;
			
			String s = "" + (int) valX + " sec / " + (int) valY + " gray";
			
			// text	
			g.setFont( smallFont );
			g.setColor( Color.lightGray );
			g.drawString( "Position", space + 8, 30 );
			g.drawString( s, space + 8, 40 );
			
		} else {
			
			// text	
			g.setColor( Color.black );
			g.setFont( smallFont );
			g.drawString( "Position", space + 8, 30 );
			g.drawString( "8 sec / 8 gray", space + 8, 40 );
			g.drawString( "88 sec / 88 gray", space + 8, 40 );
			g.drawString( "888 sec / 888 gray", space + 8, 40 );
			
		}
		
	}
	
	private void drawGraph( Graphics g, String sign, Color c, double[] data ) {

		int i = 0;
		int lx = 0, ly = 0;
		
		margin = space;
		w = getWidth();
		h = getHeight();

		int arrayLength = data.length;
		// baseX is pixels per second and timePerImage is seconds per sample, so with a 300-pixel
		// plot, range 0 to 60 and 31 samples, sample 10 lands at 4 + round(10 * 5 * 2) = 104.
		double baseX = (double) ( w-margin-1 ) / ( maxX-minX ); // scaling
		double baseY = (double) ( h-margin-1 ) / ( maxY-minY ); // scaling
		double timePerImage = (double)( maxX-minX ) / ( arrayLength-1 ); // width per image
		
		// draw curve
		g.setColor( c );
		for( i=0; i<arrayLength; i++ ) {

		    // Screen y grows downward, so the scaled value is subtracted from the bottom border
		    // line: with plot height 200, range 0 to 255 and value 128, y = 200 - round(100.4) =
		    // 100.
		    int y = (h-margin-1) - (int) Math.round( ( data[ i ] - minY ) * baseY );
		    // x is i times seconds per sample times pixels per second: sample i lies i*timePerImage
		    // seconds after minX.
		    int x = margin + (int) Math.round( i * baseX * timePerImage );

			// On the first sample the previous point is the current one, so the first segment is a
			// single point and nothing joins it to the origin.
			if( i == 0 ) { lx = x; ly = y; }
			// draw "X" as mark
		    if( showMarks ) {
				// Only the first character of sign is checked: 'x' gives a cross, anything else a
				// small square. Both the current and the previous point get a mark, so inner
				// points are drawn twice.
				if( sign.charAt( 0 ) == 'x' ) {
					g.drawLine( x-1, y-1, x+1, y+1 );
					g.drawLine( x-1, y+1, x+1, y-1 );
					g.drawLine( lx-1, ly-1, lx+1, ly+1 );
					g.drawLine( lx-1, ly+1, lx+1, ly-1 );
				} else { // draw quadrat as mark
					g.drawLine( x-1, y-1, x+1, y-1 );
					g.drawLine( x-1, y+1, x+1, y+1 );
					g.drawLine( x-1, y-1, x-1, y+1 );
					g.drawLine( x+1, y-1, x+1, y+1 );		    	
					g.drawLine( lx-1, ly-1, lx+1, ly-1 );
					g.drawLine( lx-1, ly+1, lx+1, ly+1 );
					g.drawLine( lx-1, ly-1, lx-1, ly+1 );
					g.drawLine( lx+1, ly-1, lx+1, ly+1 );	
				}
			}
		    
		    // determine whether to show null values or not
		    if( showNullValues )
				g.drawLine( x, y, lx, ly );
		    else {
		    	// A segment is skipped when either end lies on or below the bottom border line,
		    	// which hides values at or under minY.
		    	if( y < h-margin-1 && ly < h-margin-1 )
		    		g.drawLine( x, y, lx, ly );
		    }
		    	 
		    lx = x;
		    ly = y;		    

		}
		
	}
	
	private void drawStdDev( Graphics g, String sign, int half, Color c, double[] data, double[] dev ) {

		int i = 0;
		int lx = 0, ly = 0;
		
		margin = space;
		w = getWidth();
		h = getHeight();

		int arrayLength = data.length;
		double baseX = (double) ( w-margin-1 ) / ( maxX-minX ); // scaling
		double baseY = (double) ( h-margin-1 ) / ( maxY-minY ); // scaling
		double timePerImage = (double) ( maxX-minX ) / ( arrayLength-1 ); // width per image
		
		// draw curve
		g.setColor( c );
		for( i=0; i<arrayLength; i++ ) {

			// calculate positions
		    int y = (h-margin-1) - (int) Math.round( ( data[ i ] - minY ) * baseY );
		    int x = margin + (int) Math.round( i * baseX * timePerImage );			
			// The bar runs from the mean minus to the mean plus the deviation times
			// devScaleFactor; deviation 10, factor 2 and one pixel per gray step give a bar of 40
			// pixels.
			int devMin = (h-margin-1) - (int) Math.round( ( ( data[ i ] - dev[ i ] * devScaleFactor ) - minY ) * baseY );
			int devMax = (h-margin-1) - (int) Math.round( ( ( data[ i ] + dev[ i ] * devScaleFactor ) - minY ) * baseY );
		    
			if( i == 0 ) { lx = x; ly = y; }

			// draw "X" as mark
		    if( showMarks ) {
				if( sign.charAt( 0 ) == 'x' ) {
					g.drawLine( x-1, y-1, x+1, y+1 );
					g.drawLine( x-1, y+1, x+1, y-1 );
					g.drawLine( lx-1, ly-1, lx+1, ly+1 );
					g.drawLine( lx-1, ly+1, lx+1, ly-1 );		    	 
				} else { // draw quadrat as mark
					g.drawLine( x-1, y-1, x+1, y-1 );
					g.drawLine( x-1, y+1, x+1, y+1 );
					g.drawLine( x-1, y-1, x-1, y+1 );
					g.drawLine( x+1, y-1, x+1, y+1 );		    	 
					g.drawLine( lx-1, ly-1, lx+1, ly-1 );
					g.drawLine( lx-1, ly+1, lx+1, ly+1 );
					g.drawLine( lx-1, ly-1, lx-1, ly+1 );
					g.drawLine( lx+1, ly-1, lx+1, ly+1 );				
				}
			}
		    
		    // determine whether to show null values or not
			    if( showNullValues ) {
			    	// Left-half bars sit one pixel right of the sample and right-half bars one
			    	// pixel left, so both halves stay visible at the same x.
			    	if( half == 0 ) g.drawLine( x+1, devMin, x+1, devMax );
			    	else g.drawLine( x-1, devMin, x-1, devMax );
			    } else {
			    	if( y < h-margin-1 && ly < h-margin-1 ) {
			    	    if( half == 0 ) g.drawLine( x+1, devMin, x+1, devMax );
			    	    else g.drawLine( x-1, devMin, x-1, devMax );
			    	}
			    }
		    	 
		    lx = x;
		    ly = y;

		}
		
	}
	
	public void setXScale( int min, int max ) { minX = min; maxX = max; repaint(); }
	
	public int getYMarks() { return yMarks; }
	
	/**
	 * Null text is ignored, so the info line cannot be cleared this way.
	 */
	public void setText( String text ) { if( text != null ) { infoLine = text; repaint(); } }
	
	public void setAverageCurveColor( Color c ) {
		
		if( c != null ) {
			
			colorAverageLeft = c;
			int r = c.getRed();
			int g = c.getGreen();
			int b = c.getBlue();
			// The right-half color is the given one darkened by 60 in each channel above 60; lower
			// channels stay as they are, so (200, 50, 100) becomes (140, 50, 40).
			if( r > 60 ) r -= 60;
			if( g > 60 ) g -= 60;
			if( b > 60 ) b -= 60;
			colorAverageRight = new Color( r, g, b );
			repaint();
			
		}
		
	}
	
	public void setDeviationCurveColor( Color c ) {
		
		if( c != null ) {
			
			colorDeviationLeft = c;
			int r = c.getRed();
			int g = c.getGreen();
			int b = c.getBlue();
			if( r > 60 ) r -= 60;
			if( g > 60 ) g -= 60;
			if( b > 60 ) b -= 60;
			colorDeviationRight = new Color( r, g, b );
			repaint();
			
		}
		
	}
	
	/**
	 * half 0 sets the left curve and half 1 the right; any other value changes nothing but still
	 * repaints. The array itself is kept, so later changes by the caller appear on the next
	 * repaint, and null hides that curve.
	 */
	public void setAverageGray( int half, double[] data ) {
		
		if( half == 0 ) averageGrayLeft = data;
		if( half == 1 ) averageGrayRight = data;
		repaint();
		
	}	
	
	public void setStandardDeviation( int half, double[] data ) {
		
		if( half == 0 ) standardDevLeft = data;
		if( half == 1 ) standardDevRight = data;
		repaint();
		
	}
	
	public void showAverageGrayValues( boolean show ) {
		
		showAverageGray = show;
		repaint();
		
	}
	
	public void showStandardDeviationValues( boolean show ) {
		
		showStandardDeviation = show;
		repaint();
		
	}
	
	public void showMarks( boolean show ) {
		
		showMarks = show;
		repaint();
		
	}
	
	public void showNullValues( boolean show ) {
		
		showNullValues = show;
		repaint();
		
	}
	
	// mouse controls
	public void mouseEntered( MouseEvent e ) {
		
		mouseOver = true;
		repaint();
		
	}
	
	public void mouseExited( MouseEvent e ) {
		
		mouseOver = false;
		repaint();
		
	}
	
	public void mouseReleased( MouseEvent e ) { }
	public void mousePressed( MouseEvent e ) { }
	public void mouseClicked( MouseEvent e ) { }
	
	/**
	 * Only movement is tracked; drawCoordinates uses these values while mouseOver is true.
	 */
	public void mouseMoved( MouseEvent e ) {
		
		mouseX = e.getX();
		mouseY = e.getY();
		repaint();
		
	}
	
	public void mouseDragged( MouseEvent e ) {
		
		// currently nothing to do here...	
		
	}
	
}
