/*
 * Downloads one file from an FTP server with Apache Commons Net and returns true only when the
 * transfer succeeds. A failed transfer deletes the partly written target, and the finally block
 * disconnects whenever the client is still connected.
 */
package app.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FtpDownloader {

	/**
	 * Logs in, fetches remotePath in binary mode into target and logs out; false when the login or
	 * the transfer fails.
	 */
	public static boolean downloadFile(String host, int port, String user, String password, String remotePath, File target) {
		FTPClient ftp = new FTPClient();
		try {
			ftp.connect(host, port);
			if (!ftp.login(user, password)) {
				return false;
			}
			ftp.enterLocalPassiveMode();
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			boolean success;
			// try-with-resources closes the file before logout and before the delete below, so the
			// delete never races an open stream.
			try (OutputStream out = new FileOutputStream(target)) {
				success = ftp.retrieveFile(remotePath, out);
			}
			ftp.logout();
			if (!success) {
				target.delete();
			}
			return success;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// This also runs after the early return on a failed login, so that path disconnects as
			// well.
			try {
				if (ftp.isConnected()) {
					ftp.disconnect();
				}
			} catch (IOException ignored) {
			}
		}
	}
}
