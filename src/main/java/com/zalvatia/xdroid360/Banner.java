package com.zalvatia.xdroid360;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * Banners: an instance's banner.jpg is used when present; otherwise it is made from
 * game/splash.dds (DXT1) at half size and cached as banner.jpg.
 */
final class Banner {

    private Banner() { }

    static File file(Instance inst) {
        return new File(inst.root, "banner.jpg");
    }

    /** Bitmap, or null if the instance has neither banner.jpg nor decodable splash.dds. */
    static Bitmap load(Context ctx, Instance inst) {
        File jpg = file(inst);
        if (jpg.isFile())
            return BitmapFactory.decodeFile(jpg.getAbsolutePath());
        try {
            Bitmap dds = decodeDds(new File(inst.game(), "splash.dds"));
            // The bundled banner is returned without being cached as banner.jpg.
            if (dds == null)
                return builtIn(ctx, inst);
            // Odd sides round down. A 1-pixel side becomes 0, which createScaledBitmap rejects;
            // the exception ends in the catch below with null.
            Bitmap b = Bitmap.createScaledBitmap(dds, dds.getWidth() / 2, dds.getHeight() / 2, true);
            try (FileOutputStream out = new FileOutputStream(jpg)) {
                b.compress(Bitmap.CompressFormat.JPEG, 88, out);
            } catch (IOException e) {
                // The banner still shows; a partial cache file would stop it being made again.
                Log.w("XDroid360", "banner of " + inst.id + " not cached: " + e);
                jpg.delete();
            }
            return b;
        } catch (IOException | RuntimeException e) {
            Log.w("XDroid360", "banner of " + inst.id + ": " + e);
            return null;
        }
    }

    /**
     * Banners bundled with the app for titles whose splash.dds can't be decoded here;
     * keyed by title id.
     */
    private static Bitmap builtIn(Context ctx, Instance inst) {
        switch (inst.titleId()) {
            case "584111E8":
                return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.banner_584111e8);
            default:
                return null;
        }
    }

    /**
     * Decodes a DXT1-compressed DDS file.
     * Returns null for any other format.
     */
    static Bitmap decodeDds(File f) throws IOException {
        if (!f.isFile())
            return null;
        ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        if (buf.remaining() < 128 || buf.getInt(0) != 0x20534444)    // "DDS "
            return null;

        int height = buf.getInt(12);
        int width = buf.getInt(16);
        int fourcc = buf.getInt(84);                // pixel format fourCC
        if (fourcc != 0x31545844 || width <= 0 || height <= 0     // "DXT1"
                || width > 4096 || height > 4096)
            return null;

        int[] pixels = new int[width * height];
        int bw = (width + 3) / 4, bh = (height + 3) / 4;
        // Each 4x4 block takes 8 bytes after the 128-byte header. A 100x60 image has 25x15 blocks
        // and needs at least 3128 bytes. The 4096 cap keeps this sum within int range.
        if (buf.capacity() < 128 + bw * bh * 8)
            return null;

        int[] pal = new int[4];
        int off = 128;
        for (int by = 0; by < bh; by++) {
            for (int bx = 0; bx < bw; bx++, off += 8) {
                int c0 = buf.getShort(off) & 0xffff;
                int c1 = buf.getShort(off + 2) & 0xffff;
                int code = buf.getInt(off + 4);
                pal[0] = rgb565(c0);
                pal[1] = rgb565(c1);
                // Colors are compared as unsigned 16-bit values; c0 > c1 selects the four-color
                // palette.
                if (c0 > c1) {
                    pal[2] = mix(pal[0], pal[1], 2, 1);
                    pal[3] = mix(pal[0], pal[1], 1, 2);
                } else {
                    pal[2] = mix(pal[0], pal[1], 1, 1);
                    pal[3] = 0xff000000;              // 3-color mode: fourth entry drawn as opaque black
                }
                for (int py = 0; py < 4; py++) {
                    int y = by * 4 + py;
                    if (y >= height)
                        break;
                    for (int px = 0; px < 4; px++) {
                        int x = bx * 4 + px;
                        // Edge blocks cover pixels past the image; those are skipped, not wrapped.
                        if (x >= width)
                            continue;
                        // Two bits per texel, row by row, starting from the lowest bits of code.
                        pixels[y * width + x] = pal[(code >>> ((py * 4 + px) * 2)) & 3];
                    }
                }
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int mix(int a, int b, int wa, int wb) {
        int w = wa + wb;
        int r = ((a >> 16 & 0xff) * wa + (b >> 16 & 0xff) * wb) / w;
        int g = ((a >> 8 & 0xff) * wa + (b >> 8 & 0xff) * wb) / w;
        int bl = ((a & 0xff) * wa + (b & 0xff) * wb) / w;
        return 0xff000000 | r << 16 | g << 8 | bl;
    }

    private static int rgb565(int c) {
        int r = c >> 11 & 31, g = c >> 5 & 63, b = c & 31;
        // Top bits are repeated into the low bits so 31 and 63 map to 255; r=16 gives 132.
        return 0xff000000 | ((r << 3 | r >> 2) << 16) | ((g << 2 | g >> 4) << 8) | (b << 3 | b >> 2);
    }
}
