/*
 * Produces a device identifier from the first usable source in a chain: the hardware serial, then
 * the telephony device ID, then the Android secure ID excluding one fixed value, and finally a
 * file on external storage. When that file is empty or unreadable, the code writes a new random
 * UUID to it. Whichever source wins is hashed into a name-based UUID, so the same source text
 * always yields the same string.
 */
package com.cyrerio.mcommerce.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cyrerio.mbasico.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DeviceUuidFactory {

	public static String getDeviceUUID(Context ctx) {
		String id = null;
		String uuid = null;

		// Obter do id do hardware
		String serialNumber = Build.SERIAL;
		Log.d("UUID", "id HARDWARE: " + serialNumber);

		// Empty strings count as missing, here and in each later check, and control moves on to
		// the next source.
		if (serialNumber != null && serialNumber.length() > 0) {
			id = serialNumber;
		} else {

			// pega deviceID, mas alguns aparelhos ele nao retorna nada
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceID = tm.getDeviceId();
			Log.d("UUID", "id DEVICE ID: " + deviceID);

			if (deviceID != null && deviceID.length() > 0) {
				id = deviceID;
			} else {
				// Ou pega este valor
				String secureID = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
				Log.d("UUID", "id SECURE ID: " + secureID);

				if (secureID != null && secureID.length() > 0 && !"9774d56d682e549c".equals(secureID)) {
					id = secureID;
				} else {
					// Por ultimo, usando um arquivo para guardar a chave

					Log.d("UUID", "nenhum método funcionou, vai por arquivo.");

					final File sdcard = Environment.getExternalStorageDirectory();

					final File dir = new File(sdcard, ".device");
					StringBuilder text = new StringBuilder();

					try {
						// Read errors, including a missing file, are swallowed and leave text
						// empty, which sends control to the branch that writes a new random UUID.
						BufferedReader br = new BufferedReader(new FileReader(dir));
						String line;

						while ((line = br.readLine()) != null) {
							text.append(line);
							text.append('\n');
						}
						br.close();
					} catch (IOException e) {
					}

					if (text != null && text.length() > 0) {
						id = text.toString();
					} else {

						final String randomUUID = UUID.randomUUID().toString();

						try {
							FileOutputStream fos = new FileOutputStream(dir);

							fos.write(randomUUID.getBytes());
							fos.flush();
							fos.close();
							
							// Set only after a successful write; if writing fails, id stays null
							// and a random UUID is returned below.
							id = randomUUID;
						} catch (FileNotFoundException e) {							
							e.printStackTrace();
						} catch (IOException e) {							
							e.printStackTrace();
						}
					}
				}
			}
		}

		if (id != null) {
			// faz o hash disto (de qualquer tipo), transforma num UUID que vai
			// ser sempre o mesmo neste aparelho
			try {
				// nameUUIDFromBytes builds a version 3 (MD5-based) UUID, so identical id text
				// gives identical output.
				uuid = UUID.nameUUIDFromBytes(id.getBytes("UTF-8")).toString();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				uuid = UUID.nameUUIDFromBytes(id.getBytes()).toString();
			}
		} else {
			// só pra nao ficar sem nada
			uuid = UUID.randomUUID().toString();
		}		
		
		return uuid;
	}

}
