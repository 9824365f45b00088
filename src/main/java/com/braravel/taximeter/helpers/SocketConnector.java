/*
 * Runs on the thread started by SocketClient.connect. It opens a socket to the host and port saved
 * as TcpIp and TcpPort in LoginPref and records the outcome in the client's socket and connected
 * fields.
 */
package com.braravel.taximeter.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.Socket;

class SocketConnector implements Runnable {
	final SocketClient client;

	SocketConnector(SocketClient client) {
		this.client = client;
	}

	@Override
	public void run() {
		try {
			SharedPreferences pref = client.context.getSharedPreferences(
					"LoginPref", Context.MODE_PRIVATE);
			String ip = pref.getString("TcpIp", "");
			int port = pref.getInt("TcpPort", 0);
			client.socket = new Socket(ip, port);
			client.connected = true;
		} catch (Exception e) {
			client.connected = false;
			try {
				// This closes any socket left from an earlier connect. If none exists, the close
				// throws and the exception is only logged.
				client.socket.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			e.printStackTrace();
		}
	}
}
