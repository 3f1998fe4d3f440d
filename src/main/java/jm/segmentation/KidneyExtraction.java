package jm.segmentation;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;

public class KidneyExtraction {
    private ImagePlus curImage;
    private final double fDegreeStep = 4.0f; // Schrittweite beim drehen
    private Point ptStart; //Startpunkt (= Mittelpunkt des aktuellen ROI's)
    private PolygonRoi roi; //zeichne aktuelles roi
    private boolean bSetRoi = true; //KidneyDetction das fertige polygon setzen?
    private boolean bMaskArea = false; //KidneyDetection durchsichtig maskieren?
    private ShortProcessor vertikalKernel = null; //vertikaler Sobelfilterkernel
    private ShortProcessor diagonalKernel = null; //diagonaler Sobelfilterkernel
    private ShortProcessor sobelKernel = null; //ein beliebig grosser sobelfilterkernel
    private ShortProcessor aktSobelIp = null; //der mit sobelkernel gefilterte ip (Gradienten)
    private ShortProcessor aktIp = null; //der aktuelle Ipro(median)
    private short[] aktPixel = null; //die aktuellen pixel (des medianipro)
    private int lastDeg; //der letzte sobelfilterkernel hatte welchen winkel
    private double lastLength; //die letzte stecke von ptStart zu ptEnd
    private int[] xpoints = null; //x-koordinaten der Kurve
    private int[] ypoints = null; //y-koordinaten der Kurve
    private int numPoints = 0; //anzahl koordinaten der Kurve
    private double[] ptDistances = null; //alle strecken zwischen denmittelpunkten 
    private double[] ptAngles = null; //alle winkel der eckpunkte
    private double[] ptLengths = null; //alle distanzen von mittelpunkt zu eckpunkt
    private double midlen = 0; //mittlere laenge
    private double midw = 0; //mittlerer winkel
    private double midd = 0; //mittlere distanz

    //Konstruktor
    public KidneyExtraction(ImagePlus imp) {
        curImage = imp;
    }

    // berechne alle winkel & deren mittel neu
    private void calcAllAngles() {
        midw = 0;
        ptAngles = new double[numPoints];
        int A;
        int B;
        int C;
        double g;
        for (int i = 0; i < numPoints; i++) {
            A = i - 1;
            if (A < 0) {
                A = numPoints - 1;
            }
            B = i;
            C = (i + 1) % numPoints;
            g = calcAngle(xpoints[A], ypoints[A], xpoints[B], ypoints[B], xpoints[C], ypoints[C]);
            //wegen konkav
            if (ptLengths[A] >= ptLengths[B] && ptLengths[C] >= ptLengths[B]) {
                g = 360 - g;
            }
            midw += g;
            ptAngles[i] = g;
        }
        midw /= numPoints;
    }

    // berechne alle laengen & deren mittel neu
    private void calcAllLengths() {
        midlen = 0;
        ptLengths = new double[numPoints];
        double d;
        for (int i = 0; i < numPoints; i++) {
            d = calcDistance(xpoints[i], ypoints[i], ptStart.x, ptStart.y);
            midlen += d;
            ptLengths[i] = d;
        }
        midlen /= numPoints;
        IJ.write("mittlere Laenge: " + midlen);
    }

    // berechne alle distanzen & deren mittel neu
    private void calcAllDistances() {
        midd = 0;
        ptDistances = new double[numPoints];
        double d;
        int A;
        int B;
        for (int i = 0; i < numPoints; i++) {
            A = i;
            B = i - 1;
            if (B < 0) {
                B = numPoints + B;
            }
            d = calcDistance(xpoints[A], ypoints[A], xpoints[B], ypoints[B]);
            midd += d;
            ptDistances[i] = d;
        }
        midd /= numPoints;
        IJ.write("mittlere Distanz: " + midd);
    }

    // convert degrees to rad
    private double degToRad(float f) {
        return (f * Math.PI) / 180d;
    }

    // convert rad to degrees
    private double radToDeg(double f) {
        return (f * 180d) / Math.PI;
    }

    //Satz des Pythagoras
    private double calcDistance(int pointX1, int pointY1, int pointX2, int pointY2) {
        return Math.sqrt((double) ((pointX1 - pointX2) * (pointX1 - pointX2)) + ((pointY1 - pointY2) * (pointY1 - pointY2)));
    }

    // Kosinussatz zum bestimmen des winkels gamma (g) zwischen punkt1-punkt2 & punkt2-punkt3
    private double calcAngle(int pointX1, int pointY1, int pointX2, int pointY2, int pointX3, int pointY3) {
        double g = 180d;
        double cosg = 0d;
        double c;
        double a;
        double b;
        c = calcDistance(pointX1, pointY1, pointX3, pointY3);
        a = calcDistance(pointX1, pointY1, pointX2, pointY2);
        b = calcDistance(pointX2, pointY2, pointX3, pointY3);
        // Sicherheitsabfrage, falls a=0 und b=0 (kommt vor !!)
        if (a != 0d && b != 0d) {
            cosg = (a * a + b * b - c * c) / (2 * a * b);
            g = radToDeg(Math.acos(Math.max(-1d, Math.min(1d, cosg))));
        }
        return g;
    }

    // median 3x3
    private ImageProcessor medianFilter(ImageProcessor ip) {
        int i;
        int w = ip.getWidth();
        int h = ip.getHeight();
        ImageProcessor res = null;
        int k;
        int j;
        short[] median = new short[w * h];
        // The cast requires a 16-bit image; any other pixel type throws ClassCastException here,
        // which doSegmentation hands on to its caller.
        short[] pix = (short[]) ip.getPixels();
        int[] p = new int[10];
        int[] s = new int[9];
        // Border rows and columns are never written and stay 0 in the result, so the median image
        // has a one-pixel black frame.
        for (j = 1; j < h - 1; j++) {
            for (k = 1; k < w - 1; k++) {
                if (k == 1) {
                    p[1] = pix[(j - 1) * w + (k - 1)];
                    p[2] = pix[(j - 1) * w + k];
                    p[3] = pix[(j - 1) * w + (k + 1)];
                    p[4] = pix[j * w + (k - 1)];
                    p[5] = pix[j * w + k];
                    p[6] = pix[j * w + (k + 1)];
                    p[7] = pix[(j + 1) * w + (k - 1)];
                    p[8] = pix[(j + 1) * w + k];
                    p[9] = pix[(j + 1) * w + (k + 1)];
                } else {
                    // After the first column the 3x3 window slides right by reusing the middle and
                    // right columns, so only the three new right-hand pixels are read. This
                    // depends on p still holding the window values in their places, so the
                    // median below is taken from a sorted copy.
                    p[1] = p[2];
                    p[2] = p[3];
                    p[3] = pix[(j - 1) * w + (k + 1)];
                    p[4] = p[5];
                    p[5] = p[6];
                    p[6] = pix[j * w + (k + 1)];
                    p[7] = p[8];
                    p[8] = p[9];
                    p[9] = pix[(j + 1) * w + (k + 1)];
                }
                // The median is the middle of the nine sorted values; for example
                // 9,1,2,3,4,5,6,7,8 gives 5.
                System.arraycopy(p, 1, s, 0, 9);
                java.util.Arrays.sort(s);
                median[j * w + k] = (short) s[4];
            }
        }
        res = new ShortProcessor(w, h, median, ip.getColorModel(), false);
        return res;
    }

    // segmentation magic begins here
    public void doSegmentation(ImageProcessor ip) {
        try {
            int i;
            int iPoint;
            int width = ip.getWidth();
            int h = ip.getHeight();
            // The median image is built first; getSobel reads aktPixel, so both fields must be set
            // before any Sobel call.
            aktIp = (ShortProcessor) medianFilter(ip);
            aktPixel = (short[]) aktIp.getPixels();
            // Kernels must exist before the ray loop, because getRotateSobel copies from them.
            initKernels(); // initialisiert die vertikalen & diagonalen sobelfilterkernel
            Roi roi = curImage.getRoi(); // ermittle aktuelles roi
            // getRoi returns null with no selection, which throws here and ends the method through
            // the catch below.
            Rectangle rr = roi.getBoundingRect(); // hol das kleinstmoegliche rectangle, welches alle punkte des roi enthaelt
            ptStart = new Point(); //bestimme nun den mittelpunkt des roi
            ptStart.x = rr.x + rr.width / 2;
            ptStart.y = rr.y + rr.height / 2;
            double startDegree = 0d;
            // A selection in the left half of the image starts the ray sweep at 180 degrees, so
            // the first rays point toward the image centre side.
            if (ptStart.x < width / 2)
                startDegree = 180;
            double maxSteig = ((double) ((rr.y - ptStart.y)) / (rr.x + rr.width - ptStart.x));
            if (maxSteig < 0)
                maxSteig = maxSteig * -1;
            // -------------------------------------------------------------
            // maximale Anzahl Schleifendurchlaeufe (liegt am div. Punktzahl)
            int ll;
            int startll;
            int endll;
            double steigung;
            // 360 / 4 gives 90 rays, one contour point per ray; all point arrays have this length.
            numPoints = (int) (360d / fDegreeStep);
            xpoints = new int[numPoints];
            ypoints = new int[numPoints];
            // Array fuer degree sammeln
            double[] degreeValues = new double[numPoints];
            // -----------------------------------------------------

            // ermittle alle eckpunkte
            for (iPoint = 0; iPoint < numPoints; iPoint++) {
                // rotiere sobelfilterkernel, filtere pixel, ermittle wendepunkte & vermesse
                double rad = degToRad((float) startDegree);
                double si = Math.sin(rad);
                double cs = Math.cos(rad);
                // The ray length is half the larger side of the bounding box, so rays may leave
                // the box along its shorter axis.
                double len = Math.max(rr.height, rr.width) / 2;
                int xd = (int) (len * cs);
                int yd = (int) (len * si);
                Point ptEnd = new Point(ptStart.x + xd, ptStart.y + yd); //bestimme richtungsvektor
                // Hole die line die ein Vektor mit einem winkel alpha beschreibt, aus dem original ipro
                double[] line1 = aktIp.getLine(ptStart.x, ptStart.y, ptEnd.x, ptEnd.y);
                // Hole den Sobelfilter & filtere
                ShortProcessor sIp = getRotateSobel((float) startDegree);
                // Hole die line die ein Vektor mit einem winkel alpha beschreibt, aus der sobel-ipro
                double[] line2 = sIp.getLine(ptStart.x, ptStart.y, ptEnd.x, ptEnd.y);
                // vermesse linien
                DoubleLine sl = new DoubleLine(line1, line2);
                // filtere die linien (3x3 median oder so)
                sl.smoothLines(3);
                // The search range on each ray is from 3/5 to 5/5 of half the box height, or of
                // half the width when the ray is within 45 degrees of horizontal (slope between -1
                // and 1). Example: a box 100 wide gives startll 30 and endll 50 for a horizontal
                // ray.
                endll = rr.height / 2;
                int d = ptEnd.x - ptStart.x;
                // A vertical ray gets MAX_VALUE as slope so it falls into the height case.
                steigung = (d != 0) ? ((double) (ptEnd.y - ptStart.y)) / d : Double.MAX_VALUE;
                if (steigung >= -1.0 && steigung <= 1.0) {
                    endll = rr.width / 2;
                }
                // wende die linie 1 & 2 aufeinander an und spuere das
                // erste(bei 0 anfangend) maximum auf wird das maximum zurueck gegeben
                startll = 3 * (endll / 5);
                ll = sl.findBestPoint(startll, endll);
                xd = (int) (ll * cs);
                yd = (int) (ll * si);
                xpoints[iPoint] = ptStart.x + xd;
                ypoints[iPoint] = ptStart.y + yd;
                degreeValues[iPoint] = startDegree;
                // nun wieder start/end vorbereiten
                startDegree += fDegreeStep;
                // Keeps the stored angle in 0..360, as the kernel buckets in getRotateSobel
                // expect.
                if (startDegree >= 360) {
                    startDegree = startDegree % 360;
                }
            }
            
            // die n-besten positionen auf der Ellipse finden und sofort kontrolle uebernehmen
            for (int grosseSchleife = 1; grosseSchleife <= 1; grosseSchleife++) {
                Polygon poly = new Polygon(xpoints, ypoints, numPoints);
                roi = new PolygonRoi(poly.xpoints, poly.ypoints, poly.npoints, curImage, Roi.POLYGON);
                curImage.setRoi(roi);
                curImage.updateAndRepaintWindow();
                // ---------------------------------------------
                // berechne erstmalig alle Distanzen,all Angles, und ihre Durchschnitte neu
                calcAllDistances();
                calcAllLengths();
                calcAllAngles();
     
                // berechne alle mittelpunkt distanzen
                for (int d1 = 0; d1 < numPoints; d1++) {
                    // 20% nach links & rechts pruefen
                    int Apunkt = d1 - 1;
                    if (Apunkt < 0) {
                        Apunkt = numPoints + Apunkt;
                    }
                    int Cpunkt = (d1 + 1) % numPoints;
                    double maxdev = 20.0; // erlaubte Prozent Abweichung
                    double fLdev1 = Math.abs(ptLengths[Apunkt] - ptLengths[d1]) * 100.0 / ptLengths[Apunkt];
                    double fLdev2 = Math.abs(ptLengths[Cpunkt] - ptLengths[d1]) * 100.0 / ptLengths[Cpunkt];
                    // A point is treated as a spike only when its angle differs from a straight
                    // 180 by more than 130 degrees and its distance to the centre differs by more
                    // than 20 percent from a neighbour. Such a point is moved to the midpoint of
                    // its two neighbours.
                    if (Math.abs(ptAngles[d1] - 180.) > 130 &&
                            (fLdev1 > maxdev || fLdev2 > maxdev)) {
                        // The pixel is set to 255 briefly for display and then restored, so ip
                        // ends unchanged.
                        int p1 = ip.getPixel(xpoints[d1], ypoints[d1]);
                        ip.putPixel(xpoints[d1], ypoints[d1], 255);
                        curImage.updateAndRepaintWindow();
                        ip.putPixel(xpoints[d1], ypoints[d1], p1);
                        // *******************************
                        // bewege den punkt auf die mitte zwischen den nachbarn
                        // berechne vektoren (wird differenziert)
                        double d = calcDistance(xpoints[Apunkt], ypoints[Apunkt], xpoints[Cpunkt], ypoints[Cpunkt]);
                        double xvecC = xpoints[Cpunkt] - xpoints[Apunkt];
                        double yvecC = ypoints[Cpunkt] - ypoints[Apunkt];
                        double partofd = d / 2;
                        int newposx = xpoints[Apunkt] + (int) ((partofd) / d * xvecC);
                        int newposy = ypoints[Apunkt] + (int) ((partofd) / d * yvecC);
                        xpoints[d1] = newposx;
                        ypoints[d1] = newposy;
                        calcAllDistances();
                        calcAllLengths();
                        calcAllAngles();
                    }
                }

                // keine Punkte mehr bewegen
                // durchsuche array nach aufeinanderfolgenden punkten, die eine distanz <=midd und info speichern
                IJ.write("Suche laengste Strecke...");
                int pos = 0;
                int[] bestStart = new int[numPoints];
                int[] bestEnd = new int[numPoints];
                int durchl = 0; //laenge der aktuellen strecke
                int apos2 = 0; //2.array position
                // Collects runs of consecutive points whose spacing is at most the mean spacing;
                // each run is stored as a start and end index in bestStart and bestEnd. Indices
                // wrap by modulo, and durchl is capped at numPoints so an all-short contour still
                // ends.
                for (iPoint = 1; iPoint < numPoints; iPoint++) {
                    bestStart[pos] = iPoint - 1;
                    bestEnd[pos] = iPoint - 1;
                    double d = ptDistances[iPoint];
                    durchl = 0;
                    while (d <= midd && durchl < numPoints) {
                        apos2 = iPoint + durchl;
                        bestEnd[pos] = apos2 % numPoints;
                        durchl++;
                        apos2 = iPoint + durchl;
                        d = ptDistances[apos2 % numPoints];
                    }
                    iPoint += durchl;
                    pos++;
                }

                // berechne beste positionen
                IJ.write("Suche besten Positionen...");
                int alen = 0; //anzahl guter Stellen
                int BestPosStart = 0; //beste Startpos.
                int BestPosEnd = 0; //selbe Endpos.
                durchl = 0; //laengste gefundene strecke
                // The longest run becomes the trusted stretch; a run that wraps past index 0 is
                // measured by adding numPoints.
                for (i = 0; i < pos; i++) {
                   if(bestStart[i]<=bestEnd[i])
                       alen=bestEnd[i]-bestStart[i];
                   else
                       alen=bestEnd[i]+numPoints-bestStart[i];
                   if (alen > durchl) {
                        durchl=alen; 
                        BestPosStart =bestStart[i]; 
                        BestPosEnd =bestEnd[i]; 
                    }
                }
                // With fewer than 5 good steps only an error is shown; the method still goes on
                // and sets the polygon.
                if (durchl < 5) {
                    IJ.error("Segmentation of the kidneys was not succesful.\nPlease select the ROI manually !!!");
                }
                IJ.write("Start/End/numPoints: " + BestPosStart + "/" + BestPosEnd + "/" + numPoints);
                // setze zeiger auf beste StartPos +durchl
                iPoint = BestPosStart;
                for (pos = 0; pos <= durchl; pos++) {
                    iPoint = (iPoint + 1) % numPoints;
                }
                // lies von allen anderen Punkten die info ob ungeeignet 
                boolean[] ptBad = new boolean[numPoints];
                for (i = 0; i < numPoints; i++) {
                    ptBad[i] = false;
                }

                // -----------------------------------------------------
                // nun lassen wir uns den rest der ellipse geben mit hilfe der punkte bestimmen wir
                // fehlerhafte punkte und optimieren diese
                // gehe von besterEndpos weiter bis zur 1.PosStart-1
                iPoint = BestPosEnd;
                startDegree = degreeValues[BestPosEnd];
                int altPunkt = BestPosStart - 1;
                if (altPunkt < 0) {
                    altPunkt = numPoints + altPunkt;
                }
                while (iPoint != altPunkt && !ptBad[altPunkt]) {
                    // zeichne aktuelles roi neu
                    poly = new Polygon(xpoints, ypoints, numPoints);
                    roi = new PolygonRoi(poly.xpoints, poly.ypoints, poly.npoints, curImage, Roi.POLYGON);
                    curImage.setRoi(roi);
                    curImage.updateAndRepaintWindow();
                    // bestimme durchschnittswerte der letzten 5 vermessenen punkte
                    double midLenLast5 = 0d;
                    double midWinkelLast5 = 0d;
                    for (pos = 0; pos < 5; pos++) {
                        int posLast5 = iPoint - pos;
                        if (posLast5 < 0) {
                            posLast5 = numPoints + posLast5;
                        }
                        midLenLast5 += ptLengths[posLast5];
                        midWinkelLast5 += ptAngles[posLast5];
                    }
                    midLenLast5 = midLenLast5 / 5;
                    midWinkelLast5 = midWinkelLast5 / 5;
                    // hole neue vermessenen punkt
                    // beginne von 1. EndPos bis 1. StartPos
                    // setze zeiger
                    iPoint = (iPoint + 1) % numPoints;
                    startDegree = degreeValues[iPoint];
                    double rad = degToRad((float) startDegree);
                    double si = Math.sin(rad);
                    double cs = Math.cos(rad);
                    double len = Math.max(rr.height, rr.width) / 2;
                    int xd = (int) (len * cs);
                    int yd = (int) (len * si);
                    Point ptStart2 = new Point(ptStart.x + xd, ptStart.y + yd);
                    int xgood = 0;
                    int ygood = 0;
                    // maximal erlaubte Punktdistanz in Faktor ausgedrueckt
                    double fmaxpD = 1.4;

                    // maximal erlaubter Winkelunterschied B->A zu C
                    double fmaxwA = 45.0;

                    // maximal erlaubte Prozen Laengenabweichung
                    double fmaxLen = 25.0;

                    int ptBadStart = 0;
                    int ptBadAnz = 0;
                    // bestimme die punktdistanzen
                    double d = calcDistance(xpoints[iPoint], ypoints[iPoint], ptStart.x, ptStart.y);
                    // This is the percent deviation of the point's centre distance from the
                    // last-five mean; for example mean 40 and distance 52 gives 30, which exceeds
                    // the limit of 25.
                    double fLdev = Math.abs(midLenLast5 - d) * 100.0 / midLenLast5;
                    int Apunkt = iPoint - 1;
                    if (Apunkt < 0) {
                        Apunkt = numPoints + Apunkt;
                    }
                    int Bpunkt = iPoint - 2;
                    if (Bpunkt < 0) {
                        Bpunkt = numPoints + Bpunkt;
                    }
                    int Cpunkt = iPoint - 3;
                    if (Cpunkt < 0) {
                        Cpunkt = numPoints + Cpunkt;
                    }
                    // betrachte und verbessere 
                    double w = 0.0;
                    double pw = calcAngle(xpoints[Cpunkt], ypoints[Cpunkt], xpoints[Bpunkt], ypoints[Bpunkt],
                            xpoints[Apunkt], ypoints[Apunkt]);
                    // wegen konkav
                    if (ptLengths[Cpunkt] >= ptLengths[Bpunkt] && ptLengths[Apunkt] >= ptLengths[Bpunkt]) {
                        pw = 360 - pw;

                    }
                    // wir wollen vom existierenden punkt A/B den winkel C bestimmen
                    w = calcAngle(xpoints[iPoint], ypoints[iPoint], xpoints[Apunkt], ypoints[Apunkt], xpoints[Bpunkt],
                            ypoints[Bpunkt]);
                    // wegen konkav
                    // bei konkav muss erweiterungswinkel genommen werden
                    if (ptLengths[iPoint] >= ptLengths[Apunkt] && ptLengths[Bpunkt] >= ptLengths[Apunkt]) {
                        int p1 = ip.getPixel(xpoints[iPoint], ypoints[iPoint]);
                        ip.putPixel(xpoints[iPoint], ypoints[iPoint], 255);
                        int p2 = ip.getPixel(xpoints[Apunkt], ypoints[Apunkt]);
                        ip.putPixel(xpoints[Apunkt], ypoints[Apunkt], 255);
                        int p3 = ip.getPixel(xpoints[Bpunkt], ypoints[Bpunkt]);
                        ip.putPixel(xpoints[Bpunkt], ypoints[Bpunkt], 255);
                        int p4 = ip.getPixel(ptStart.x, ptStart.y);
                        ip.putPixel(ptStart.x, ptStart.y, 255);
                        curImage.updateAndRepaintWindow();
                        ip.putPixel(xpoints[iPoint], ypoints[iPoint], p1);
                        ip.putPixel(xpoints[Apunkt], ypoints[Apunkt], p2);
                        ip.putPixel(xpoints[Bpunkt], ypoints[Bpunkt], p3);
                        ip.putPixel(ptStart.x, ptStart.y, p4);
                        curImage.updateAndRepaintWindow();
                        w = 360 - w;

                    }
                    
                    // ok, w ist der aktuelle winkel nun nimm noch vorigen winkel & bestimme halbes delta von kommenden akt. winkel und nimm es drauf
                    double sw = w + ((midWinkelLast5 - pw) / 2);
                    double maxwdev = Math.abs(midWinkelLast5 - sw);
                    // A point is bad when it is both too far from its predecessor (over 1.4 times
                    // the mean spacing) and bent by more than 45 degrees, or when its length
                    // deviates by more than 25 percent.
                    if ((ptDistances[iPoint] > midd * fmaxpD && maxwdev > fmaxwA) || fLdev > fmaxLen) {
                        IJ.write("__________________\n  Nummer der ersten ptBad: " + iPoint);
                        IJ.write(
                                "Winkel neu: " + sw + "\n  Winkel Deviation: " + maxwdev +
                                "\n  Mittlerer Winkel Last5: " + midWinkelLast5);
                        IJ.write(
                                "Winkel alt: " + (sw - ((midWinkelLast5 - pw) / 2)) + "\n  Laenge Last5:" +
                                midLenLast5 + "\n  Prozent Laegenabweichung: " + fLdev + "\n  Voriger Winkel: " +
                                pw);
                        IJ.write("Mittlere Distanz: " + midd + "\n  midDistance * factor: " + (midd * fmaxpD));
                        // erster fehlerhafter punkt ist gefunden, muss optimiert werden
                        // nun setze start/end punkte fuer interpolation fest
                        // bewege nun iPoint vorwaerz solange ptDistance[iPoint]>paramtest anzahl der betroffen punkte i und
                        // weise ihnen wert start+delta(vA 0handel) zu
                        ptBadStart = iPoint;
                        ptBadAnz++;
                        ptBad[iPoint] = true;
                        curImage.updateAndRepaintWindow();
                        iPoint = (iPoint + 1) % numPoints;
                        // betrachte winkel
                        d = calcDistance(xpoints[iPoint], ypoints[iPoint], ptStart.x, ptStart.y);
                        // durchschnittsabweichung der letzten 5 punkte zu neuem punkt iPoint
                        fLdev = Math.abs(midLenLast5 - d) * 100.0 / midLenLast5;
                        // wir wollen vom existierenden punkt A/B den winkel C bestimmen
                        w = calcAngle(xpoints[iPoint], ypoints[iPoint], xpoints[Apunkt], ypoints[Apunkt],
                                xpoints[Bpunkt], ypoints[Bpunkt]);
                        // wegen konkav
                        // bei konkav muss erweiterungswinkel genommen werden
                        if (ptLengths[iPoint] >= ptLengths[Apunkt] && ptLengths[Bpunkt] >= ptLengths[Apunkt]) {
                            w = 360 - w;

                        }
                        // ok, w ist der aktuelle winkel nun nimm noch vorigen winkel & bestimme halbes delta von kommenden akt. winkel und nimm es drauf
                        sw = w + ((midWinkelLast5 - pw) / 2);
                        maxwdev = Math.abs(midWinkelLast5 - sw);
                        while (ptDistances[iPoint] <= midd * fmaxpD && maxwdev > fmaxwA && iPoint != altPunkt &&
                               fLdev > fmaxLen) {
                            IJ.write("(o)w: " + sw + " wDev: " + maxwdev + " mw5: " + midWinkelLast5);
                            IJ.write("(n)w:" + (sw - ((midWinkelLast5 - pw) / 2)) + " %d: " + fLdev + " pw: " + pw);
                            ptBadAnz++;
                            ptBad[iPoint] = true;
                            iPoint = (iPoint + 1) % numPoints;
                            // berechne neues delta, prozentLdev & winkel
                            d = calcDistance(xpoints[iPoint], ypoints[iPoint], ptStart.x, ptStart.y);
                            fLdev = Math.abs(midLenLast5 - d) * 100.0 / midLenLast5;
                            w = calcAngle(xpoints[iPoint], ypoints[iPoint], xpoints[Apunkt], ypoints[Apunkt],
                                    xpoints[Bpunkt], ypoints[Bpunkt]);
                            // wegen konkav
                            // bei konkav muss erweiterungswinkel genommen werden
                            if (ptLengths[iPoint] >= ptLengths[Apunkt] && ptLengths[Bpunkt] >= ptLengths[Apunkt]) {
                                w = 360 - w;

                            }
                            sw = w + ((midWinkelLast5 - pw) / 2);
                            maxwdev = Math.abs(midWinkelLast5 - sw);
                        }
                        // nun nachdem der erste punkt gefunden wurde bis zum guten wird interpoliert

                    }

                    // Bad points are replaced by evenly spaced points on the segment from the last
                    // good point before them to the current point; for example 2 bad points get
                    // 1/3 and 2/3 of the way. Lengths, spacings and the angles of the neighbours
                    // are then recomputed so later checks use the new shape.
                    if (ptBadAnz > 0) {
                        int pt1 = ptBadStart - 1;
                        if (pt1 < 0) {
                            pt1 = numPoints + pt1;
                        }
                        d = calcDistance(xpoints[pt1], ypoints[pt1], xpoints[iPoint], ypoints[iPoint]);
                        for (i = 0; i < ptBadAnz; i++) {
                            pos = (ptBadStart + i) % numPoints;
                            double xvecC = xpoints[iPoint] - xpoints[pt1];
                            double yvecC = ypoints[iPoint] - ypoints[pt1];
                            double partofd = (i + 1) * d / (ptBadAnz + 1);
                            int newposx = xpoints[pt1] + (int) ((partofd) / d * xvecC);
                            int newposy = ypoints[pt1] + (int) ((partofd) / d * yvecC);
                            xpoints[pos] = newposx;
                            ypoints[pos] = newposy;
                            ptLengths[pos] = calcDistance(xpoints[pos], ypoints[pos], ptStart.x, ptStart.y);
                            int A2 = pos - 1;
                            if (A2 < 0) {
                                A2 = numPoints + A2;
                            }
                            ptDistances[pos] = calcDistance(xpoints[A2], ypoints[A2], xpoints[pos], ypoints[pos]);
                            // winkel der betroffenen punkte neu bestimmen
                            int Apunkt2 = pos - 1;
                            if (Apunkt2 < 0) {
                                Apunkt2 = numPoints + Apunkt2;
                            }
                            Bpunkt = pos - 2;
                            if (Bpunkt < 0) {
                                Bpunkt = numPoints + Bpunkt;
                            }
                            int Cpunkt2 = (pos + 1) % numPoints;
                            int Dpunkt2 = (pos + 2) % numPoints;
                            double g = calcAngle(xpoints[Bpunkt], ypoints[Bpunkt], xpoints[Apunkt2], ypoints[Apunkt2],
                                    xpoints[pos], ypoints[pos]);
                            // wegen konkav
                            if (ptLengths[Bpunkt] >= ptLengths[Apunkt2] && ptLengths[pos] >= ptLengths[Apunkt2]) {
                                g = 360 - g;
                            }
                            ptAngles[Apunkt2] = g;
                            g = calcAngle(xpoints[Apunkt2], ypoints[Apunkt2], xpoints[pos], ypoints[pos],
                                    xpoints[Cpunkt2], ypoints[Cpunkt2]);
                            // wegen konkav
                            if (ptLengths[Apunkt2] >= ptLengths[pos] && ptLengths[Cpunkt2] >= ptLengths[pos]) {
                                g = 360 - g;
                            }
                            ptAngles[pos] = g;
                            g = calcAngle(xpoints[pos], ypoints[pos], xpoints[Cpunkt2], ypoints[Cpunkt2], xpoints[Dpunkt2],
                                    ypoints[Dpunkt2]);
                            // wegen konkav
                            if (ptLengths[pos] >= ptLengths[Cpunkt2] && ptLengths[Dpunkt2] >= ptLengths[Cpunkt2]) {
                                g = 360 - g;
                            }
                            ptAngles[Cpunkt2] = g;
                            // zeichne aktuelles roi neu
                            poly = new Polygon(xpoints, ypoints, numPoints);
                            roi = new PolygonRoi(poly.xpoints, poly.ypoints, poly.npoints, curImage, Roi.POLYGON);
                            curImage.setRoi(roi);
                            curImage.updateAndRepaintWindow();
                        }
                    }
                }

            }
            // ---------------------------------------------------------
            // normales polygon
            Polygon poly = new Polygon(xpoints, ypoints, numPoints);

            if (bSetRoi) {
                // create new roi
                roi = new PolygonRoi(poly.xpoints, poly.ypoints, poly.npoints, curImage, Roi.POLYGON);
                curImage.setRoi(roi);
                curImage.draw();
            }
          
            return;
        } catch (Exception ex0) {
            throw ex0;
        }
    }

    
    //raeume Polygon auf
    private Polygon smoothPolygon(Polygon p) {
        int i = 1;
        int psize = p.npoints;
        int x1;
        int y1;
        int x2;
        int y2;
        int x3;
        int y3;
        int x2a;
        int y2a;
        int x2b;
        int y2b;
        int pos = 1;
        int[] xp = new int[psize];
        int[] yp = new int[psize];
        xp[0] = p.xpoints[0];
        yp[0] = p.ypoints[0];
        while (i < psize - 1) {
            x1 = p.xpoints[i - 1];
            y1 = p.ypoints[i - 1];
            x2 = p.xpoints[i];
            y2 = p.ypoints[i];
            x3 = p.xpoints[i + 1];
            y3 = p.ypoints[i + 1];
            // neue zwischenpos
            x2a = (x1 + x3) / 2;
            y2a = (y1 + y3) / 2;
            x2b = (x2 + x2a) / 2;
            y2b = (y2 + y2a) / 2;
            xp[pos] = x2b;
            yp[pos] = y2b;
            pos++;
            i++;
        }
        xp[psize - 1] = p.xpoints[psize - 1];
        yp[psize - 1] = p.ypoints[psize - 1];
        pos++;
        return new Polygon(xp, yp, pos);
    }

    // Polygon verkleinern
    private Polygon reducePolygon(Polygon p) {
        int i = 1;
        int psize = p.npoints;
        int x1;
        int y1;
        int x2;
        int y2;
        int x3;
        int y3;
        int pos = 1;
        int[] xp = new int[psize];
        int[] yp = new int[psize];
        xp[0] = p.xpoints[0];
        yp[0] = p.ypoints[0];
        x1 = p.xpoints[i - 1];
        y1 = p.ypoints[i - 1];
        double a; //flaecheninhalt
        boolean bDiscard;
        while (i < psize - 1) {
            x2 = p.xpoints[i];
            y2 = p.ypoints[i];
            x3 = p.xpoints[i + 1];
            y3 = p.ypoints[i + 1];
            // bestimme flaeche
            a = 0.5 * (x1 * (y2 - y3) + x2 * (y3 - y1) + x3 * (y1 - y2));
            bDiscard = false;
            if (Math.abs(a) < 6) {
                bDiscard = true;
            }
            if (bDiscard) {
                i++;
                continue;
            } else {
                xp[pos] = x2;
                yp[pos] = y2;
                pos++;
                i++;
                x1 = x2;
                y1 = y2;
            }
        }
        return new Polygon(xp, yp, pos);
    }

    // initialisiere beide sobelfilterkernel 5x5
    private void initKernels() {
        // Both kernels are 5x5; the vertical one has +1 in columns 0-1 and -1 in columns 3-4 with
        // the centre row weighted 2, and the diagonal one has +1 above and -1 below the
        // anti-diagonal. They are stored in a ShortProcessor, the negative weights through set.
        vertikalKernel = new ShortProcessor(5, 5, false);
        diagonalKernel = new ShortProcessor(5, 5, false);
        int x;
        int y;
        // fuell hintergrund mit 0
        for (x = 0; x < 5; x++) {
            for (y = 0; y < 5; y++) {
                diagonalKernel.putPixel(x, y, 0);
                vertikalKernel.putPixel(x, y, 0);
            }
        }
        // zeichne vertikalen sobelkernel
        for (x = 0; x < 2; x++)
            for (y = 0; y < 5; y++) {
                vertikalKernel.putPixel(x, y, 1);
            }
        vertikalKernel.putPixel(1, 2, 2);
        for (x = 3; x < 5; x++)
            for (y = 0; y < 5; y++) {
                vertikalKernel.set(x, y, -1);
            }
        vertikalKernel.set(3, 2, -2);
        // zeichne diagonalen sobelkernel
        y = 0;
        for (x = 0; x < 4; x++) {
            diagonalKernel.putPixel(x, y, 1);
        }
        y = 1;
        for (x = 0; x < 3; x++) {
            diagonalKernel.putPixel(x, y, 1);
        }
        diagonalKernel.putPixel(0, 2, 1);
        diagonalKernel.putPixel(1, 2, 1);
        diagonalKernel.putPixel(0, 3, 1);
        y = 4;
        for (x = 1; x < 5; x++) {
            diagonalKernel.set(x, y, -1);
        }
        y = 3;
        for (x = 2; x < 5; x++) {
            diagonalKernel.set(x, y, -1);
        }
        diagonalKernel.set(4, 2, -1);
        diagonalKernel.set(3, 2, -1);
        diagonalKernel.set(4, 1, -1);
    }

    // Rotate Sobel Kernel Methode
    // rotiere sobelfilterkernel auf richtigen grad fuer aktuelles punkt
    private ShortProcessor getRotateSobel(double degrees) {
        // Adding 22.5 before truncating makes each 45-degree bucket centred on 0, 45, 90 and so
        // on; for example 20 maps to 42, bucket 0, and 24 maps to 46, bucket 45. Only the integer
        // part of the sum is used.
        int deg = ((int) (degrees + 22.5)) % 360; // zu beachtende winkel 0,45
        // 90..315
        // 22.5 Grad nach links & rechts erlaubt, einzige winkel: 0,45 90..315
        int nx;
        int ny;
        int x;
        int y;
        if (deg >= 0 && deg < 45) {
            // Reuse the filtered image when the previous call fell in the same bucket, so the
            // costly convolution runs only on bucket changes. With 4-degree steps the bucket
            // changes about every 11 rays.
            if (sobelKernel != null && (lastDeg >= 0 && lastDeg < 45)) {
                lastDeg = deg;
                return aktSobelIp;
            } else {
                sobelKernel = new ShortProcessor(5, 5, false); // neuen
                // Kernel
                // erzeugen
                nx = 4;
                for (x = 0; x < 5; x++) {
                    for (y = 0; y < 5; y++) {
                        sobelKernel.putPixel(nx, y, vertikalKernel.getPixel(x, y));
                    }
                    nx--;
                }
                lastDeg = deg;
                aktSobelIp = getSobel(aktIp, sobelKernel); // filtere
                return aktSobelIp;
            }
        }
        if (deg >= 45 && deg < 90) {
            if (sobelKernel != null && (lastDeg >= 45 && lastDeg < 90)) {
                lastDeg = deg;
                return aktSobelIp;
            } else {
                sobelKernel = new ShortProcessor(5, 5, false); // neuen
                // Kernel
                // erzeugen
                nx = 4;
                for (x = 0; x < 5; x++) {
                    ny = 4;
                    for (y = 0; y < 5; y++) {
                        sobelKernel.putPixel(nx, ny, diagonalKernel.getPixel(x, y));
                        ny--;
                    }
                    nx--;
                }
                lastDeg = deg;
                aktSobelIp = getSobel(aktIp, sobelKernel); // filtere
                return aktSobelIp;
            }
        }
        if (deg >= 90 && deg < 135) {
            if (sobelKernel != null && (lastDeg >= 90 && lastDeg < 135)) {
                lastDeg = deg;
                return aktSobelIp;
            } else {
                sobelKernel = new ShortProcessor(5, 5, false); // neuen
                // Kernel
                // erzeugen
                nx = 4;
                for (x = 0; x < 5; x++) {
                    ny = 0;
                    for (y = 0; y < 5; y++) {
                        sobelKernel.putPixel(ny, nx, vertikalKernel.getPixel(x, y));
                        ny++;
                    }
                    nx--;
                }
                lastDeg = deg;
                aktSobelIp = getSobel(aktIp, sobelKernel); // filtere
                return aktSobelIp;
            }
        }
        if (deg >= 135 && deg < 180) {
            if (sobelKernel != null && (lastDeg >= 135 && lastDeg < 180)) {
                lastDeg = deg;
                return aktSobelIp;
            } else {
                sobelKernel = new ShortProcessor(5, 5, false); // neuen
                // Kernel
                // erzeugen
                nx = 4;
                for (x = 0; x < 5; x++) {
                    ny = 0;
                    for (y = 0; y < 5; y++) {
                        sobelKernel.putPixel(ny, nx, diagonalKernel.getPixel(x, y));
                        ny++;
                    }
                    nx--;
                }
                lastDeg = deg;
                aktSobelIp = getSobel(aktIp, sobelKernel);
                return aktSobelIp;
            }
        }
        if (deg >= 180 && deg < 225) {
            if (sobelKernel != null && (lastDeg >= 180 && lastDeg < 225)) {
                lastDeg = deg;
                return aktSobelIp;
            } else {
                // Here sobelKernel aliases vertikalKernel (and diagonalKernel below) instead of
                // copying it; the kernels are only read afterwards, so the alias is not modified.
                sobelKernel = vertikalKernel;
                lastDeg = deg;
                aktSobelIp = getSobel(aktIp, sobelKernel);
                return aktSobelIp;
            }
        }
        if (deg >= 225 && deg < 270) {
            if (sobelKernel != null && (lastDeg >= 225 && lastDeg < 270)) {
                lastDeg = deg;
                return aktSobelIp;
            } else {
                sobelKernel = diagonalKernel;
                lastDeg = deg;
                aktSobelIp = getSobel(aktIp, sobelKernel);
                return aktSobelIp;
            }
        }
        if (deg >= 270 && deg < 315) {
            if (sobelKernel != null && (lastDeg >= 270 && lastDeg < 315)) {
                lastDeg = deg;
                return aktSobelIp;
            } else {
                sobelKernel = new ShortProcessor(5, 5, false); // neuen Kernel
                // erzeugen
                for (x = 0; x < 5; x++) {
                    ny = 4;
                    for (y = 0; y < 5; y++) {

                        sobelKernel.putPixel(ny, x, vertikalKernel.getPixel(x, y));
                        ny--;
                    }
                }
                lastDeg = deg;
                aktSobelIp = getSobel(aktIp, sobelKernel); // filtere
                return aktSobelIp;
            }
        }
        if ((deg >= 315 && deg < 360)) {
            if (sobelKernel != null && (lastDeg >= 315 && lastDeg < 360)) {
                lastDeg = deg;
                return aktSobelIp;
            } else {
                sobelKernel = new ShortProcessor(5, 5, false); // neuen Kernel
                // erzeugen
                nx = 4;
                for (x = 0; x < 5; x++) {
                    ny = 4;
                    for (y = 0; y < 5; y++) {
                        sobelKernel.putPixel(ny, x, diagonalKernel.getPixel(x, y));
                        ny--;
                    }
                }
                lastDeg = deg;
                aktSobelIp = getSobel(aktIp, sobelKernel);
                return aktSobelIp;
            }
        }
        return aktSobelIp;
    }

    // filtere mit korrektem sobelfilterkernel
    private ShortProcessor getSobel(ShortProcessor org, ShortProcessor kernel) {
        int wo = org.getWidth();
        int ho = org.getHeight();
        int l = wo * ho;
        short[] res = new short[l];
        int xOff = 0;
        int yOff = 0;
        int x;
        int y;
        // Loop bounds stop 5 short of the width and height, so the last column and row of valid
        // windows are skipped as well as the border; results go to the window centre (offset 2),
        // and all unwritten pixels stay 0.
        for (x = xOff; x < org.getWidth() - 5; x++) {
            for (y = yOff; y < org.getHeight() - 5; y++) {
                int val = 0;
                for (int i = 0; i < 5; i++)
                    for (int j = 0; j < 5; j++) {
                        // Convolution reads aktPixel, not org's own pixels, so it always filters
                        // the median image set in doSegmentation regardless of the org passed in.
                        // The kernel value comes from getPixel on a ShortProcessor.
                        val += aktPixel[(y + j) * org.getWidth() + x + i] * (short) kernel.getPixel(i, j);
                    }
                // Negative responses are clamped to 0, so only edges with one sign along the
                // kernel direction remain; sums above 65535 are clamped to 65535 before the
                // cast to short.
                if (val < 0) {
                    val = 0;
                }
                if (val > 65535) {
                    val = 65535;
                }

                res[(y + 2) * org.getWidth() + x + 2] = (short) val;
            }
        }
        // The kernel text built here is not used by the returned result.
        String k = "\n";
        int val;
        for (y = 0; y < 5; y++) {
            for (x = 0; x < 5; x++) {
                val = kernel.getPixel(x, y);
                if (val >= 0) {
                    k += val + " ";
                }
                if (val == -1) {
                    k += "# ";
                }
            }
            k += "\n";
        }

        return new ShortProcessor(org.getWidth(), org.getHeight(), res, org.getColorModel(), false); // Ergebnis
    }
}
