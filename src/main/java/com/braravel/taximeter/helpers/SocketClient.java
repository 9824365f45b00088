/*
 * Keeps one TCP socket to a server and writes text lines to it. connect opens the socket on a new
 * thread through SocketConnector, which sets socket and connected, so send works only once that
 * thread has finished; isConnected reports the flag. Each successful send also starts a
 * ServerConnection listening on the same socket. A write failure marks the client disconnected and
 * closes the socket.
 */
package com.braravel.taximeter.helpers;

import android.content.Context;

import com.braravel.qsonlinemeter.DataSendService;
import com.braravel.taximeter.util.ServerConnection;

import java.io.DataOutputStream;
import java.net.Socket;

public class SocketClient {
	public Context context;
	Socket socket;
	Boolean connected = false;
	private DataSendService sendService;

	public SocketClient(Context context, DataSendService sendService) {
		this.context = context;
		this.sendService = sendService;
	}

	public void connect() {
		new Thread(new SocketConnector(this)).start();
	}

	public void send(String message) {
		try {
			DataOutputStream output = new DataOutputStream(socket
					.getOutputStream());
			// writeBytes sends only the low byte of each char, and the appended newline ends the
			// line.
			output.writeBytes(message + '\n');
			output.flush();
			new ServerConnection(this, socket, sendService).listen();
			connected = true;
		} catch (Exception e) {
			connected = false;
			e.printStackTrace();
			try {
				socket.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	/** Closes the socket, which also ends its listeners; nothing is sent after this. */
	public void close() {
		connected = false;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Boolean isConnected() {
		return connected;
	}
}
