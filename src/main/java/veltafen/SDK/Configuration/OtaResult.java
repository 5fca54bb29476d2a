/*
 * Records two flags from an update run, whether the OTA step succeeded and whether writing the
 * configuration succeeded; both start false and change only through their setters.
 */
package veltafen.SDK.Configuration;

public class OtaResult {

    private boolean otaSuccessful = false;

    private boolean writeConfigSuccessful = false;

    public boolean isOtaSuccessfull() {
        return otaSuccessful;
    }

    public void setOtaSuccessfull(boolean isOtaSuccessfull) {
        this.otaSuccessful = isOtaSuccessfull;
    }

    public boolean isWriteConfigSuccessful() {
        return writeConfigSuccessful;
    }

    public void setWriteConfigSuccessful(boolean isWriteConfigSuccessful) {
        this.writeConfigSuccessful = isWriteConfigSuccessful;
    }
}
