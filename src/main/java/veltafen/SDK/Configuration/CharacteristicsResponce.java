/*
 * Holds a characteristic write outcome as an int, WRITE_OK or WRITE_FAILED, which reads as failed
 * until set.
 */
package veltafen.SDK.Configuration;

public class CharacteristicsResponce {
    public static final int WRITE_OK = 1;
    public static final int WRITE_FAILED = 0;

    private int writeResponce = WRITE_FAILED;

    public void setWriteResponce(int param) {
        writeResponce = param;
    }

    public int getWriteResponce() {
        return writeResponce;
    }
}
