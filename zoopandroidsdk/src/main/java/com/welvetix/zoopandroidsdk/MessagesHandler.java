/*
 * Routes each server message by its three-letter prefix. Some prefixes call the matching
 * registered listener and acknowledge with response code 0 through the shared Connection. END
 * closes the connection and its port. Every other prefix is forwarded to the terminal through
 * TerminalProtocolChannel. For forwarded commands listed as asynchronous, it keeps reading
 * terminal packets and shows each NTM packet as a display message until a final packet or read
 * error arrives, then returns that result to the server. Each listener a message needs must be set
 * beforehand, since the branches call listeners without null checks.
 */
package com.welvetix.zoopandroidsdk;

import com.welvetix.zoopandroidsdk.commons.ZLog;
import com.welvetix.zoopandroidsdk.terminal.ApplicationDisplayListener;
import com.welvetix.zoopandroidsdk.terminal.ExtraCardInformationListener;
import com.welvetix.zoopandroidsdk.terminal.TerminalMessageType;
import com.welvetix.zoopandroidsdk.terminal.TerminalPaymentListener;
import com.welvetix.zoopandroidsdk.terminal.VoidTransactionListener;

import java.util.Arrays;

import org.json.JSONObject;

public class MessagesHandler {
	
	TerminalProtocolChannel tpc;
	Connection conn;
	
	ExtraCardInformationListener eci=null;
	TerminalPaymentListener tpl=null;
	VoidTransactionListener vtl= null;
	ApplicationDisplayListener adl = null;
	/**
	 * Prefixes that make a forwarded command asynchronous; only the first three characters of the
	 * message are compared.
	 */
	static String[] ASYNC_COMMANDS = {"GOC", "GCR", "GPN", "GKY", "GEN", "CKE", "CHP", "RMC"};

	/**
	 * Set again for every forwarded message and read through getComandAsync; messages handled
	 * locally leave it unchanged.
	 */
	Boolean isComandAsync = false;

	public Boolean getComandAsync(){
		return this.isComandAsync;
	}
	public MessagesHandler(TerminalProtocolChannel tpc,Connection conn){
		this.tpc=tpc;
		this.conn=conn;
	}
	public VoidTransactionListener getVtl() {
		return this.vtl;

	}

	public void setVoidTransactionListener(VoidTransactionListener pvtl) {
		this.vtl = pvtl;
	}

	public void setApplicationDisplayListener(ApplicationDisplayListener padl) {
		this.adl = padl;
	}

	public void setExtraCardInformationListener(ExtraCardInformationListener pecil) {
		this.eci=pecil;
	}
	
	public void setTerminalPaymentListener(TerminalPaymentListener ptpl) {
		this.tpl=ptpl;
	}

	
	/**
	 * Parse failures such as NumberFormatException, JSONException or out-of-range substrings reach
	 * the caller. A message shorter than three characters falls through to the forwarding branch,
	 * where substring(0, 3) throws.
	 */
	public void handleServerMessage(String dataReceived) throws Exception {
		
		if (dataReceived.equals("ECL")) { // handle message for last 4 digits
			eci.cardLast4DigitsRequested();
		} else if (dataReceived.startsWith("ECC")) { // handle message for card verification code
			eci.cardCVCRequested();
		} else if (dataReceived.startsWith("ECE")) { // handle message for card expiration date
			eci.cardExpirationDateRequested();
		} else if (dataReceived.startsWith("CSR")) { // handle message for cardholder signature
			tpl.cardholderSignatureRequested();
			conn.sendCommandResponseToServer(0);
		} else if (dataReceived.startsWith("CPF")) { // handle message with information about failed payment
			int iMessageSize=Integer.parseInt(dataReceived.substring(6,9));
			tpl.paymentFailed(new JSONObject(dataReceived.substring(9,iMessageSize+9)));
			// Recorded so the asynchronous read loop stops showing NTM progress text once a
			// payment has failed.
			conn.setPaymentFailed(true);
			conn.sendCommandResponseToServer(0);
		} else if (dataReceived.startsWith("CPS")) { // handle message with information about successful payment
			// Six-digit payload length at positions 3 to 8, JSON from 9: "CPS000002{}" gives
			// length 2 and JSON "{}".
			int iMessageSize=Integer.parseInt(dataReceived.substring(3,9));
			tpl.paymentSuccessful(new JSONObject(dataReceived.substring(9,iMessageSize+9)));
			// Makes later NTM packets in the read loop show the approved message instead of their
			// own text.
			conn.setPaymentSuccessful(true);
			conn.sendCommandResponseToServer(0);
		} else if (dataReceived.startsWith("VTF")) { // handle message with information about failed void transaction
			int iMessageSize=Integer.parseInt(dataReceived.substring(3,9));
			vtl.voidTransactionFailed(new JSONObject(dataReceived.substring(9,iMessageSize+9)));
			conn.sendCommandResponseToServer(0);
		} else if (dataReceived.startsWith("VTS")) { // handle message with information about successful void transaction
			int iMessageSize=Integer.parseInt(dataReceived.substring(3,9));
			vtl.voidTransactionSuccessful(new JSONObject(dataReceived.substring(9,iMessageSize+9)));
			conn.sendCommandResponseToServer(0);
		} else if (dataReceived.startsWith("CPA")) { // handle message about aborted payment
			tpl.paymentAborted();
			conn.sendCommandResponseToServer(0);
		} else if (dataReceived.startsWith("END")) { // close connection
			conn.sendCommandResponseToServer(0);
			conn.closeConnection();
			conn.sp.closeConnection();
		} else if (dataReceived.startsWith("DSA")) {
			int iMessageSize=Integer.parseInt(dataReceived.substring(3,6));
			String sMessage=dataReceived.substring(6,iMessageSize+3);
			
			int iTerminalMessageType=Integer.parseInt(dataReceived.substring(iMessageSize+3,iMessageSize+6));
			ZLog.t("application display listener method called with message" + sMessage);
			// The three-digit type indexes TerminalMessageType.values(), so a value outside the
			// enum's range throws ArrayIndexOutOfBoundsException.
			adl.showMessage(sMessage, TerminalMessageType.values()[iTerminalMessageType]);
			conn.sendCommandResponseToServer(0);
		} else if (dataReceived.startsWith("DSB")) {
			// A running parse position is kept. For size 2, the text is at 6 to 7 and the type at
			// 8 to 10. Positions 11 to 13 are skipped, and the comment of the same length is read
			// from 14 to 15.
			int iMessageParserPosition=3;
			int iMessageSize=Integer.parseInt(dataReceived.substring(iMessageParserPosition,6));
			iMessageParserPosition+=3;
			String sMessage=dataReceived.substring(6,iMessageSize+6);
			iMessageParserPosition+=iMessageSize;

			int iTerminalMessageType=Integer.parseInt(dataReceived.substring(iMessageParserPosition,iMessageParserPosition+3));
			iMessageParserPosition+=3;
			iMessageParserPosition+=3;
			String sComment=dataReceived.substring(iMessageParserPosition,iMessageSize+iMessageParserPosition);
			ZLog.t("application display listener method called with message" + sMessage);
			adl.showMessage(sMessage, TerminalMessageType.values()[iTerminalMessageType], sComment);
			conn.sendCommandResponseToServer(0);
		} else { // send received message to the terminal
			ZLog.t("Proxying to pinpad: "+dataReceived);
			StringBuilder sbOut=new StringBuilder();
			
			// The flag is passed to sendACommand and also selects the read loop below.
			isComandAsync = Arrays.asList(ASYNC_COMMANDS).contains(dataReceived.substring(0, 3));
			int terminalResponse=tpc.sendACommand(dataReceived,sbOut, isComandAsync);

			ZLog.t("Sending pinpad response to server. pinpad response "+terminalResponse);

			// For GCR, the user is prompted to insert or swipe the card only after the command has
			// gone to the terminal.
			if (dataReceived.startsWith("GCR")) {
				adl.showMessage("Insira ou passe o Cartão", TerminalMessageType.ACTION_INSERT_CARD);
			}

			if (isComandAsync ) {
				Boolean bProcessing = true;
				int result ;
				// Each pass reads into a fresh builder, so after the loop sbOut holds only the
				// last packet. READ_OK means a packet was read, READ_NOTHING or READ_DAMAGED means
				// retry, and anything else ends the loop.
				do {
					sbOut=new StringBuilder();
					result = tpc.tryRead(sbOut,true, 1, 0);

					if (TerminalProtocolChannel.READ_OK == result) { //read packet
						String sOutput = sbOut.toString();

						// NTM packets are progress notices that keep the loop going; any other
						// packet is the final reply.
						if (sOutput.substring(0, 3).equals("NTM")) {
							// The three digits at 6 to 8 are the length of the text that starts at 9.
							String sMessage = sOutput.substring(9, 9 + Integer.parseInt(sOutput.substring(6, 9)));
							// These flags are set by the CPS and CPF branches while this loop
							// waits on the terminal.
							if(conn.paymentSuccessful) {
								// Payment was successful
								adl.showMessage("Transação Aprovada", TerminalMessageType.TRANSACTION_APPROVED, "");
							} else if(conn.isPaymentFailed()) {
								// Payment failed
								// Do nothing
							} else {
								adl.showMessage(sMessage, TerminalMessageType.WAIT);
							}
						} else {
							bProcessing = false;
						}
					} else if (TerminalProtocolChannel.READ_NOTHING == result || TerminalProtocolChannel.READ_DAMAGED == result) { //continue/retry
					} else {//abort
						bProcessing = false;
					}
				} while (bProcessing);

				// After the loop, sbOut holds the last packet read, or whatever the final
				// unsuccessful read left in it.
				String sOut = sbOut.toString();
				if (TerminalProtocolChannel.READ_OK == result) {
					StringBuilder sbOutCommand=new StringBuilder();

					if (sOut.length() > 0) {
						// The final packet holds a three-digit response code at 3 to 5 and its
						// data from 9: "ABC007xyzDATA" gives response 7 and data "DATA".
						terminalResponse = Integer.parseInt(sOut.substring(3, 6));
						if (sOut.length() >= 9) {
							sbOutCommand = new StringBuilder(sOut.substring(9));
						}
					}

					conn.sendCommandResponseToServer(terminalResponse,sbOutCommand);
				} else {
					// On a read error, the read status itself is reported to the server as the
					// response code.
					conn.sendCommandResponseToServer(result, sbOut);
				}
			} else {
				// Synchronous commands report sendACommand's return value and output unchanged.
				conn.sendCommandResponseToServer(terminalResponse,sbOut);
			}
		}
	}
}
