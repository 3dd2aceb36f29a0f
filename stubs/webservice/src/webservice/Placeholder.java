/* Stand-in for the shop's webservice (see stubs/README.md): its image server draws every image as
 * a plain placeholder PNG, one solid disc on white, in a colour per image type. */
package webservice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Placeholder {

    private static final Map<String, Integer> COLOURS = Map.of(
            "c", 0xE8A33D, "p", 0xC8D32D, "st", 0x3D7EE8, "cr", 0xD0121A, "sl", 0x8E44AD);
    private static final Map<String, Integer> SIZES = Map.of(
            "home_default", 96, "large_default", 192, "small_default", 48, "cart_default", 64);

    private Placeholder() {
    }

    static byte[] png(String type, String size) throws Exception {
        int side = SIZES.getOrDefault(size, 96);
        int colour = COLOURS.getOrDefault(type, 0x999999);
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
            double centre = (side - 1) / 2.0;
            double radius = side * 0.4;
            for (int y = 0; y < side; y++) {
                deflate.write(0);
                for (int x = 0; x < side; x++) {
                    boolean inside = Math.hypot(x - centre, y - centre) <= radius;
                    int rgb = inside ? colour : 0xFFFFFF;
                    deflate.write(rgb >> 16);
                    deflate.write((rgb >> 8) & 0xFF);
                    deflate.write(rgb & 0xFF);
                }
            }
        }
        byte[] header = {0, 0, (byte) (side >> 8), (byte) side, 0, 0, (byte) (side >> 8), (byte) side, 8, 2, 0, 0, 0};
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", header);
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        write(png, data.length);
        png.writeBytes(name);
        png.writeBytes(data);
        write(png, (int) crc.getValue());
    }

    private static void write(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
