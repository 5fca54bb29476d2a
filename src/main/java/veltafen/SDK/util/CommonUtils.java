/*
 * Static helpers for byte and hex conversion, transmit power levels, integer averages and firmware
 * files. The two firmware methods write to the same private file, hex inside the app's firm
 * directory, so each one replaces the last. Both return that file, or null after printing any
 * failure.
 */
package veltafen.SDK.util;

import app.util.FtpDownloader;

import android.content.Context;

import veltafen.SDK.Service.VeltafenBeaconService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;

public class CommonUtils {
	
	public static int toUnsigned(byte value) {
		// Masking undoes sign extension, so (byte) 0xFF gives 255.
		return value & 0xFF;
	}

	public static int toTxPowerDbm(int TXPR) {
        return txPowerLevelToDbm(TXPR);
	}

	public static String bytesToHexString(byte[] bytes, String seperator) {
        final StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (final byte b : bytes) {
            if (builder.length() > 0)
                builder.append( seperator);
            // Example: {0x0A, 0xFF} with separator ":" gives 0A:FF, and an empty array gives an
            // empty string.
            builder.append(String.format("%02x", b & 0xff).toUpperCase());
        }
        return builder.toString();
    }
	public static File downloadFirmwareFtp(Context ctx, InputStream is, String fname, VeltafenBeaconService.OtaInfo info) throws IOException {
		try {
			File mydir = ctx.getDir("firm", Context.MODE_PRIVATE); //Creating an internal dir;
			File hexf = new File(mydir, "hex"); //Getting a file within the dir.
			String remotefileName, host;
			host = new URI(info.getFtpURL()).getHost();


			String[] urlParts = info.getFtpURL().split("/");
			// Only the last path segment of the URL is kept and placed under /ftp/; for example, a
			// URL ending in /dir/fw.hex fetches /ftp/fw.hex.
			remotefileName = "/ftp/" +urlParts[urlParts.length-1];

			boolean success = FtpDownloader.downloadFile(host, Integer.parseInt(info.getFtpPort()), info.getFtpUserName(),  info.getFtpPasswprd(),remotefileName , hexf);
			if(!success)
				return null;
			return hexf;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}


	public static File saveFirmwareStream(Context ctx, InputStream is, String fname) throws IOException {
		try (InputStream input = is) {
            File mydir = ctx.getDir("firm", Context.MODE_PRIVATE); //Creating an internal dir;
            File hexf = new File(mydir, "hex"); //Getting a file within the dir.

            try (OutputStream outputStream = new FileOutputStream(hexf)) {
                byte[] buffer = new byte[1024];
                int read = 0;
                // The loop stops at end of stream (-1) and also on a zero-length read.
                while ((read = input.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, read);
                }
            }
    		return hexf;
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
   		return null;
	}
	private static int txPowerLevelToDbm(int TXPR) {
		switch (TXPR) {
			case 1:
				TXPR = 4;
				break;
			case 2:
				TXPR = 0;
				break;
			case 3:
				TXPR = -4;
				break;
			case 4:
				TXPR = -8;
				break;
			case 5:
				TXPR = -12;
				break;
			case 6:
				TXPR = -16;
				break;
			case 7:
				TXPR = -20;
				break;
			case 8:
				TXPR = -30;
				break;

			// Values outside 1 to 8 are returned unchanged.
			default:
				break;

		}
		return TXPR;
	}

	public static int average(List<Integer> marks) {
		Integer sum = 0;
		if (!marks.isEmpty()) {
			for (Integer mark : marks) {
				sum += mark;
			}
			// Integer division truncates: [1, 2] gives 1, and an empty list gives 0.
			return sum / marks.size();
		}
		return sum;
	}
}
