package jm.cepstrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.process.ByteProcessor;

import java.awt.Point;
import java.util.Random;

import org.junit.Test;

public class CepstrumTest
{
    /**
     * A smooth random texture, 0..255.
     */
    static ByteProcessor texture(int w, int h, long seed)
    {
        ByteProcessor ip = new ByteProcessor(w, h);
        Random random = new Random(seed);
        for (int i=0; i<w*h; i++)
            ip.set(i, random.nextInt(256));
        ip.smooth();
        ip.resetMinAndMax();
        ip.multiply(255.0/ip.getMax());
        return ip;
    }

    @Test
    public void calculateTranslationFindsTheShiftBackOntoTheFirstImage()
    {
        ByteProcessor big = texture(120, 120, 7);
        int dx = 5;
        int dy = -3;
        // The second image shows the content of the first moved by (dx, dy).
        big.setRoi(30, 30, 50, 60);
        ByteProcessor first = (ByteProcessor)big.crop();
        big.setRoi(30-dx, 30-dy, 50, 60);
        ByteProcessor second = (ByteProcessor)big.crop();

        Cepstrum cepstrum = new Cepstrum();
        cepstrum.setVerbose(false);
        cepstrum.setWriteLog(false);
        cepstrum.showImages = false;
        Point shift = new Point();
        assertTrue(cepstrum.calculateTranslation(first.createImage(), second.createImage(), shift));
        assertEquals(new Point(-dx, -dy), shift);
    }
}
