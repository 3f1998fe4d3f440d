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
        // Smoothing gives the texture structure. The stretch then brings its maximum back up to
        // 255.
        ip.smooth();
        ip.resetMinAndMax();
        ip.multiply(255.0/ip.getMax());
        return ip;
    }

    @Test
    public void calculateTranslationFindsTheShiftBackOntoTheFirstImage()
    {
        // texture size and seed, contrast in percent, region x, y, width, height, and (dx, dy).
        // The second one's peak stands out little, and the third one's power spectrum holds a 0.
        int[][] cases = {{120, 7, 100, 30, 30, 50, 60, 5, -3},
                         {200, 4, 100, 40, 40, 40, 50, -4, -4},
                         {200, 5, 30, 40, 40, 60, 80, -2, 4}};
        for (int[] c : cases)
        {
            ByteProcessor big = texture(c[0], c[0], c[1]);
            // Contrast 30 scales the maximum of 255 down to about 76.
            big.multiply(c[2]/100.0);
            int dx = c[7];
            int dy = c[8];
            // The second image shows the content of the first moved by (dx, dy).
            big.setRoi(c[3], c[4], c[5], c[6]);
            ByteProcessor first = (ByteProcessor)big.crop();
            // Moving the region by (-dx, -dy) makes the content of the first image appear shifted
            // by (dx, dy) in the second. Both regions must stay inside the texture: case 1 uses x
            // 25..80 and y 30..93 of 120.
            big.setRoi(c[3]-dx, c[4]-dy, c[5], c[6]);
            ByteProcessor second = (ByteProcessor)big.crop();

            Cepstrum cepstrum = new Cepstrum();
            cepstrum.setVerbose(false);
            cepstrum.setWriteLog(false);
            cepstrum.showImages = false;
            Point shift = new Point();
            assertTrue(cepstrum.calculateTranslation(first.createImage(), second.createImage(), shift));
            // The shift reported is the one that moves the second image back onto the first, which
            // is (-dx, -dy).
            assertEquals(new Point(-dx, -dy), shift);
        }
    }
}
