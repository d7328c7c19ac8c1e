package app.bluetooth.stick.core.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CrcUtilsTest {
    @Test
    public void crc32CheckValueAndEmptyInput() {
        assertEquals(0xCBF43926, CrcUtils.calculate("123456789".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(0, CrcUtils.calculate(new byte[0]));
        assertEquals(0, CrcUtils.calculate(null));
    }
}
