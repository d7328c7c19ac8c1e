package app.bluetooth.stick.core.util;

import java.util.zip.CRC32;

/**
 * CRC of data exchanged with the stick: CRC-32 (ISO-HDLC / IEEE 802.3: polynomial 0x04C11DB7
 * reflected, init 0xFFFFFFFF, final xor 0xFFFFFFFF; "123456789" gives 0xCBF43926), returned as the
 * int with the same 32 bits. The stick uses the same CRC for transfer checks and for the library CRC
 * it reports.
 */
public final class CrcUtils {
    private CrcUtils() {
    }

    public static int calculate(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, data.length);
        return (int) crc.getValue();
    }
}
