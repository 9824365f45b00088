/*
 * Holds the socket, client, data send service and "GPSPref" preferences that MessageReader reads
 * and writes. listen starts a new thread running MessageReader, which reads one message. Every
 * listen call starts another thread working on the same fields.
 */
package com.braravel.taximeter.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.braravel.qsonlinemeter.DataSendService;
import com.braravel.taximeter.helpers.SocketClient;

import java.net.Socket;

/**
 * Holds the socket client state that is shared with the MessageReader thread.
 */
public class ServerConnection {

	SocketClient client;
	Socket socket;
	DataSendService dataSendService;
	String received;
	String command;
	String[] parts;
	String[] alertParts;
	String imei;
	SharedPreferences prefs;

	public ServerConnection(SocketClient client, Socket socket,
			DataSendService dataSendService) {
		this.client = client;
		this.socket = socket;
		this.dataSendService = dataSendService;
		// These 50-slot arrays are only initial values; MessageReader replaces them with its split
		// results.
		parts = new String[50];
		alertParts = new String[50];
		prefs = client.context.getSharedPreferences("GPSPref",
				Context.MODE_PRIVATE);

	}


	public void listen() {
		Thread receive = new Thread(new MessageReader(ServerConnection.this));
		receive.start();
	}
}
