/*
 * Turns the numeric codes posted to this Android Handler into calls on the card reader
 * controller's callback, and starts background reader work. Each branch of handleMessage either
 * marks the controller busy and starts a BlueManagerTask on a new thread with a mode number, or
 * clears busy and passes control to a deal or response method. Those methods read the controller's
 * resultMap, branch on its "0000" result code and report through one or more callbacks. All state
 * (busy, resultMap, cardType, cardNumber, infoMap, initialized) lives on the shared controller,
 * and resultMap must hold the matching response before its code is posted. dealOpenDevice can post
 * further codes through controller.handler, which chains card detection into a card-specific read.
 */
package app.swipe;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SwipeMessageHandler extends Handler {
	/**
	 * Holds every piece of state this handler reads or writes; the handler keeps nothing of its
	 * own between messages.
	 */
	public final SwipeController controller;

	@Override
	public void handleMessage(final Message msg) {
		// Codes that start a task set busy first; most result codes clear it before reporting, so
		// busy stays true only while a task is pending.
		switch (msg.what) {
		case 1025:
			this.controller.busy = true;
			// The second BlueManagerTask argument picks the work: 1021, 1069 and 1025 start modes
			// 0, 1 and 2, the codes that dealOpenDevice posts for magnetic, RF and IC cards.
			new Thread(new BlueManagerTask(this, 2)).start();
			break;
		case 1004: // disconnect
			controller.busy = false;
			Log.d("CAFSwipeController", "AFConstant.STATE_DISCONNECTED");
			controller.callback.onDeviceDisconnected();
			break;
		case 1063:// device scan success
			Log.d("CAFSwipeController", "AFConstant.STATE_SCAN_SUCCESS");
			// Hands over the controller's own device collection as it stands when the message is
			// handled.
			controller.callback.onDeviceListRefresh(controller.devices);
			break;
		case 1064:// scan over
			Log.d("CAFSwipeController", "AFConstant.STATE_SCAN_OVER");

			controller.callback.onDeviceScanStopped();
			break;
		case 1021:
			controller.busy = true;
			new Thread(new BlueManagerTask(this, 0)).start();
			break;
		case 1070:
			controller.busy = false;

			controller.callback
					.onState(3001);
			break;
		case 1075:// firmware update: the reader did not answer in time
		// Both codes fall through to the same timeout report, 9001, and clear busy.
		case 1071:
			controller.busy = false;
			controller.callback.onTimeout(9001);
			break;
		case 1002:
			controller.busy = false;
			controller.callback.onDeviceConnectFailed();
			break;
		case 1069:
			controller.busy = true;
			new Thread(new BlueManagerTask(this, 1)).start();
			break;
		case 1074:
			// Leaves busy unchanged.
			responseDataMap();
			break;
		case 1072:
			controller.busy = false;
			controller.callback
					.onState(1001);
			break;
		case 1066:
			// Codes 1066 and 1065 start work without setting busy, so any later busy check sees
			// the flag as it was before.
			new Thread(new BlueManagerTask(this, 4)).start();
			break;
		case 1065:
			new Thread(new BlueManagerTask(this, 3)).start();
			break;
		case 1003:// start
			controller.busy = false;
			controller.callback.onWaitingForDevice();
			break;
		case 1014:// device opened, card type reported
			dealOpenDevice();
			break;
		case 1022:
			controller.busy = false;
			getTrackInfoTLV();
			break;
		case 1026:
			controller.busy = false;
			dealPBOCTransTLV();
			break;
		case 1001:
			controller.busy = false;
			controller.callback.onDeviceConnected();
			// The empty-string test comes first, and "".equals(null) is false, so a null version
			// reaches the null check without an exception and still triggers getDeviceInfo.
			if ("".equals(controller.firmwareVersion) || controller.firmwareVersion == null)
				controller.getDeviceInfo();
			break;
		case 1028:
			controller.busy = false;
			dealPBOCTransTwoTLV();
			break;
		case 1032:
			controller.busy = false;
			dealPinBlock();
			break;
		case 1068:
			// busy is not cleared here; dealMoneyBlock clears it itself.
			dealMoneyBlock();
			break;
		case 1073:
			controller.busy = false;
			// each block is a blocking round trip to the reader, so they are read off the looper
			new Thread(this::dealGetESignatureLength).start();
			break;
		case 1077:
			controller.busy = false;
			dealGetFirmwareVerOnServer();
			break;
		case 1078:
			controller.busy = false;
			dealDownloadFirmware();
			break;
		case 1076:
			controller.busy = false;
			dealDisplayTransResult();
			break;
		}
	}

	/**
	 * The implicit no-argument Handler constructor binds this handler to the Looper of the thread
	 * that creates it, and messages run on that thread.
	 */
	public SwipeMessageHandler(SwipeController controller) {
		this.controller = controller;
	}

	/**
	 * Result codes in resultMap under "0000": "0000" is success, "0001" a general failure, "0002"
	 * a timeout-style code, "0006" cancel and "0007" swiper cancelled, as routed below.
	 */
	private void dealOpenDevice() {
		// busy is cleared on entry, so the busy checks below pass unless another thread sets the
		// flag in between.
		controller.busy = false;
		Map<String, String> tMap = controller.resultMap;
		Log.d("CAFSwipeController", "dealOpenDevice...");
		if (tMap == null) {
			Log.d("CAFSwipeController", "dealOpenDevice...tMap is null");
		} else {
			// A missing "0000" entry gives null, which matches none of the codes and reaches
			// onError(null) below.
			String result = tMap.get("0000");
			if ("0002".equals(result)) {
				controller.callback.onTimeout(9003);
				return;
			} else if ("0006".equals(result)) {
				controller.callback.onCancel();
				return;
			} else if ("0007".equals(result)) {
				controller.callback.onSwiperCancelled();
				return;
			} else if ("0000".equals(result)) {
				String cardTypeCode = tMap.get("01");
				// A success response with no "01" entry returns with no callback at all.
				if (cardTypeCode != null) {
					// A non-numeric card type code throws NumberFormatException out of the
					// handler; codes other than 1, 2 or 3 report state 1001 alone.
					int type = Integer.parseInt(cardTypeCode);
					// continue with the reading flow that fits the detected card
					if (type == 2) {
						controller.cardType = CardType.IC_CARD;
						if (!controller.busy)
							controller.handler.sendEmptyMessage(1025);
					} else if (type == 1) {
						controller.cardType = CardType.MAGNETIC_CARD;
						if (!controller.busy)
							controller.handler.sendEmptyMessage(1021);
					} else if (type == 3) {
						controller.cardType = CardType.RF_CARD;
						if (!controller.busy)
							controller.handler.sendEmptyMessage(1069);
					} else {
						controller.callback.onState(1001);
						return;
					}
					// The KSN comes from key "02" and may be null if the reader omitted it.
					String ksn = tMap.get("02");
					Log.d("CAFSwipeController", "Key KSN number:" + ksn);
					controller.callback.onCardTypeSelected(controller.cardType, ksn);
				}
				return;
			} else if (!"0001".equals(result)) {
				controller.callback.onError(result);
				return;
			}
		}
		// Reached only when the map is null or the code is "0001".
		controller.callback.onState(1001);
	}

	/**
	 * Any code other than "0001", "0002" or "0006", including a missing one, counts as success;
	 * busy is not touched.
	 */
	private void responseDataMap() {
		Map<String, String> tMap = controller.resultMap;
		Log.d("CAFSwipeController", "responseDataMap...");
		String cmdType = tMap.get("0000");
		if ("0001".equals(cmdType)) {
			controller.callback
					.onState(1001);
		} else if ("0002".equals(cmdType)) {
			controller.callback
					.onTimeout(9008);
		} else if ("0006".equals(cmdType)) {
			controller.callback
					.onCancel();
		} else {
			controller.callback.onSuccess();
		}
	}

	private void getTrackInfoTLV() {
		Map<String, String> tMap = controller.resultMap;
		// infoMap starts empty and every failure branch sets it to null, so at the end a null map
		// means a callback has already reported the failure.
		Map<String, String> infoMap = new HashMap<String, String>();
		Log.d("CAFSwipeController", "getTrackInfoTLV...");
		String cmdType = tMap.get("0000");
		if ("0001".equals(cmdType)) {
			controller.callback.onState(1001);
			infoMap = null;
		} else if ("0002".equals(cmdType)) {
			controller.callback.onTimeout(9004);
			infoMap = null;
		} else if ("0003".equals(cmdType)) {
			controller.callback.onState(2005);
			infoMap = null;
		} else if ("0005".equals(cmdType)) {
			controller.callback.onNeedInsertICCard();
			infoMap = null;
		} else {
			String cardType = tMap.get("01");
			// Only card type "00" gives a track result; any other value, or none, reports 1002.
			if ((cardType != null) && ("00".equals(cardType))) {
				String cardNo = tMap.get("05");
				if (cardNo != null) {
					// All 'F' characters are stripped from the card number, wherever they appear,
					// and the result is kept in controller.cardNumber as well as the info map.
					controller.cardNumber = cardNo.replaceAll("F", "");
					infoMap.put("CARDNUMBER", controller.cardNumber);
					String cardLimit = tMap.get("06");
					if (cardLimit != null) {
						infoMap.put("EXPIRED", cardLimit);
						String serviceCode = tMap.get("08");
						// A service code that is null, empty, "00" or "FF" rejects the swipe with
						// state 2002 even though a number and expiry were read.
						if ((serviceCode == null) || (serviceCode.length() == 0)|| ("00".equals(serviceCode))|| ("FF".equals(serviceCode))) {
							controller
									.callback.onState(2002);
							infoMap = null;
						} else {
							String track2info = tMap.get("09");
							track2info = tMap.get("0A");
							// TRACK2 and its character count go in only for a non-empty "0A"
							// value, while track 3 needs only to be present, so an empty one is
							// still added with length "0".
							if ((track2info != null) && (track2info.length() > 0)) {
								infoMap.put("TRACK2", track2info);
								infoMap.put("TRACK2LENGTH", String.valueOf(track2info.length()));
							}
							String track3info = tMap.get("0B");
							if (track3info != null) {
								infoMap.put("TRACK3", track3info);
								infoMap.put("TRACK3LENGTH", String.valueOf(track3info.length()));
							}
							// A magnetic read that gets this far always asks for a PIN.
							infoMap.put("NEEDPIN", "01");
						}
					} else {
						controller.callback
								.onState(1002);
						infoMap = null;
					}
				} else {
					controller.callback.onState(1002);
					infoMap = null;
				}
			} else {
				controller.callback.onState(1002);
				infoMap = null;
			}
		}
		// controller.infoMap is overwritten on every call, so a failed read replaces the result of
		// an earlier successful one with null.
		controller.infoMap = infoMap;
		if (controller.infoMap != null)
			controller.callback.onTagsRead(controller.infoMap);
	}

	private void dealMoneyBlock() {
		controller.busy = false;
		Map<String, String> tMap = controller.resultMap;
		Log.d("CAFSwipeController", "dealMoneyBlock...");
		// Same routing as responseDataMap for the first three codes; any other code needs a "01"
		// value, passed unchanged to onReturnMoney.
		String cmdType = tMap.get("0000");
		if ("0001".equals(cmdType)) {
			controller.callback
					.onState(1001);
		} else if ("0002".equals(cmdType)) {
			controller.callback
					.onTimeout(9008);
		} else if ("0006".equals(cmdType)) {
			controller.callback.onCancel();
		} else {
			String cardData = tMap.get("01");
			if (cardData != null) {
				controller.callback.onReturnMoney(cardData);
			} else {
				controller.callback.onState(1001);
			}
		}
	}

	private void dealGetESignatureLength() {
		controller.busy = false;
		Map<String, String> tMap = controller.resultMap;
		Log.d("CAFSwipeController", "dealGetESignatureLength...");
		String cmdType = tMap.get("0000");
		if ("0001".equals(cmdType)) {
			controller.callback.onState(1001);
		} else if ("0002".equals(cmdType)) {
			controller.callback.onTimeout(9008);
		} else if ("0006".equals(cmdType)) {
			controller.callback.onCancel();
		} else if ("0007".equals(cmdType)) {
			controller.callback.onSwiperCancelled();
		} else {
			String lenStr = tMap.get("01");
			// The length is hex text of one to four digits, so at most 0xFFFF (65535); a non-hex
			// value makes parseInt throw on the worker thread.
			if ((lenStr == null) || (lenStr.length() == 0) || (lenStr.length() > 4)) {
				controller.callback.onState(4001);
				return;
			}
			int iDataLen = Integer.parseInt(lenStr, 16);
			Log.d("CAFSwipeController", "dealGetESignatureLength...iDataLen = " + iDataLen);
			// the signature is read in blocks of 200
			int iTime = iDataLen / 200;
			int iRestLen = iDataLen % 200;
			String signatureData = "";
			for (int i = 0; i < iTime; ++i) {
				if (controller.blueManager != null) {
					// Each block read replaces controller.resultMap, so after the loop it holds
					// the last block's response, not the length reply.
					controller.resultMap = controller.blueManager
							.getESignature(i * 200, 200);
					if ("0000".equals(controller.resultMap.get("0000"))) {
						// Blocks are appended in offset order; the first block whose code is not
						// "0000" abandons the whole signature.
						signatureData += controller.resultMap.get("01");
					} else {
						controller.callback.onState(1001);
						return;
					}
				} else {
					// With no blueManager the method returns without any callback.
					Log.e("CAFSwipeController", "dealGetESignatureLength... mBlueManager is null");
					return;
				}
			}
			if (iRestLen > 0) {
				if (controller.blueManager != null) {
					controller.resultMap = controller.blueManager
							.getESignature(iTime * 200, iRestLen);
					if ("0000".equals(controller.resultMap.get("0000")))
						signatureData += controller.resultMap.get("01");
					else {
						controller.callback
								.onState(1001);
						return;
					}
				} else {
					Log.e("CAFSwipeController",
							"dealGetESignatureLength... mBlueManager is null");
					return;
				}
			}
			if (signatureData.length() > 0)
				controller.callback.onReturnESignature(signatureData);
			else {
				Log.e("CAFSwipeController",
						"dealGetESignatureLength... error,signatureData::"
								+ signatureData);
				controller.callback
						.onState(1001);
			}
		}
	}

	private void dealPinBlock() {
		controller.busy = false;
		Map<String, String> tMap = controller.resultMap;
		Log.d("CAFSwipeController", "dealPinBlock...");
		// A null map, or a success with no "01" value, ends in onState(1001).
		if (tMap != null) {
			Map<String, String> infoMap = new HashMap<String, String>();
			String cmdType = tMap.get("0000");
			if ("0001".equals(cmdType)) {
				controller.callback
						.onState(1001);
				return;
			} else if ("0002".equals(cmdType)) {
				controller.callback.onTimeout(9007);
				return;
			} else if ("0006".equals(cmdType)) {
				controller.callback.onCancel();
				return;
			} else if ("0007".equals(cmdType)) {
				controller.callback.onSwiperCancelled();
				return;
			} else {
				String pinblock = tMap.get("01");
				if (pinblock != null) {
					// The callback gets a fresh map holding only PINBLOCK.
					infoMap.put("PINBLOCK", pinblock);
					controller.callback.onResponse(infoMap);
					return;
				}
			}
		}
		controller.callback
				.onState(1001);
	}

	private void dealPBOCTransTLV() {
		controller.busy = false;
		Map<String, String> tMap = controller.resultMap;
		Map<String, String> infoMap = new HashMap<String, String>();
		Log.d("CAFSwipeController", "dealPBOCTransTLV...");
		String cmdType = tMap.get("0000");
		if ("0001".equals(cmdType)) {
			controller.callback
					.onState(1001);
			infoMap = null;
		} else if ("0002".equals(cmdType)) {
			controller.callback
					.onTimeout(9011);
			infoMap = null;
		} else if ("0003".equals(cmdType)) {
			controller.callback.onState(2006);
			infoMap = null;
		} else {
			// DF75 carries a decimal status: 9000 gives NEEDPIN "00", 9099 or 0 gives "01", and
			// any other number is reported as a state, e.g. "6985" gives onState(6985).
			String str = tMap.get("DF75");
			// If DF75 is missing, infoMap stays empty but non-null, so onTagsRead still fires with
			// only ICCARDFLAG.
			if (str != null) {
				boolean getDatasOk = true;
				int error = 0;
				try {
					error = Integer.parseInt(str);
				} catch (NumberFormatException e) {
					getDatasOk = false;
					e.printStackTrace();
					// Non-numeric status text is passed unchanged to onError.
					controller.callback.onError(str);
				}
				if (!getDatasOk)
					infoMap = null;
				else if (error == 9000) {
					// ICDATA takes tag 55 as is, which may be null.
					infoMap.put("ICDATA", tMap.get("55"));
					infoMap.put("NEEDPIN", "00");
				} else if ((error == 9099) || (error == 0)) {
					infoMap.put("ICDATA", tMap.get("55"));
					infoMap.put("NEEDPIN", "01");
				} else {
					controller.callback.onState(error);
					infoMap = null;
				}
				if (infoMap != null) {
					String TRACK2;
					// Tag 57 is required; without it the read reports 2002. PAN from tag 5A is
					// optional, but one made only of 'F' characters empties to "" and reports
					// 1002.
					if ((TRACK2 = tMap.get("57")) != null) {
						infoMap.put("TRACK2LENGTH", String.valueOf(TRACK2.length()));
						infoMap.put("TRACK2", TRACK2);
						String PAN;
						if ((PAN = tMap.get("5A")) != null) {
							controller.cardNumber = PAN.replaceAll("F", "");
							if ("".equals(controller.cardNumber)) {
								controller.callback
										.onState(1002);
								infoMap = null;
							} else
								infoMap.put("CARDNUMBER", controller.cardNumber);
						}

						if (infoMap != null) {
							String CRDSQN;
							// Card sequence number and expiry default to "00" when missing or
							// empty.
							if ((CRDSQN = tMap.get("5F34")) != null && !"".equals(CRDSQN))
								infoMap.put("CRDSQN", CRDSQN);
							else {
								infoMap.put("CRDSQN", "00");
							}
							String string;
							if ((string = tMap.get("5F24")) != null && !"".equals(string))
								infoMap.put("EXPIRED", string);
							else
								infoMap.put("EXPIRED", "00");
						}
					} else {
						controller.callback
								.onState(2002);
						infoMap = null;
					}
				}
			}
		}
		controller.infoMap = infoMap;
		if (controller.infoMap != null) {
			// ICCARDFLAG is added last, so it is present on every map handed to onTagsRead from
			// this method.
			controller.infoMap.put("ICCARDFLAG", "01");
			controller.callback.onTagsRead(controller.infoMap);
		}
	}

	private void dealPBOCTransTwoTLV() {
		controller.busy = false;
		Map<String, String> tMap = controller.resultMap;
		Log.d("CAFSwipeController", "dealPBOCTransTwoTLV...");

		String cmdType = tMap.get("0000");
		if ("0001".equals(cmdType)) {
			controller.callback
					.onState(1001);
		} else if ("0002".equals(cmdType)) {
			controller.callback
					.onTimeout(9010);
		} else if ("0003".equals(cmdType)) {
			controller.callback
					.onState(2006);
		} else {
			// icdata is read from key "02" and passed to onApduResponse even if null.
			String icdata = tMap.get("02");
			// DF75 "01" gives APDU result 1, "02" or "00" give 2, "05" reports state 1005 and any
			// other value 1006; a present but null value reports nothing.
			if (tMap.containsKey("DF75")) {
				String apduResult = tMap.get("DF75");
				if (apduResult != null) {
					if (apduResult.equals("01"))
						controller.callback.onApduResponse(1, null, icdata);
					else if ((apduResult.equals("02")) || (apduResult.equals("00")))
						controller.callback.onApduResponse(2, null, icdata);
					else if (apduResult.equals("05"))
						controller.callback
								.onState(1005);
					else
						controller.callback
								.onState(1006);
				}
			} else {
				controller.callback
						.onState(2008);
			}
			String otherInfo;
			// DF76 is checked independently of DF75, so one message can give two callbacks: DF75
			// "01" with DF76 "01" gives onApduResponse then onState(1009), and a map with neither
			// key reports 2008 twice.
			if (tMap.containsKey("DF76")) {
				otherInfo = tMap.get("DF76");
				if ((otherInfo != null) && (otherInfo.equals("01"))) {
					controller.callback
							.onState(1009);
				}
			} else {
				controller.callback
						.onState(2008);
			}
		}
	}

	private void dealDisplayTransResult() {
		controller.busy = false;
		Map<String, String> tMap = controller.resultMap;
		Log.d("CAFSwipeController", "dealDisplayTransResult...");

		if (tMap != null) {
			Map<String, String> infoMap = new HashMap<String, String>();
			String result = tMap.get("0000");
			if ("0001".equals(result))
				controller.callback
						.onState(1001);
			else if ("0002".equals(result)) {
				controller.callback
						.onTimeout(9013);
			} else if ("0006".equals(result))
				controller.callback.onCancel();
			else if ("0007".equals(result))
				controller.callback.onSwiperCancelled();
			else if ("0008".equals(result)) {
				Log.d("CAFSwipeController",
						"TRADE_VALUE_EXCEPTION_BLUESOCKET_DISCONNECT, isConnected = "
								+ controller.initialized);
				if (controller.initialized) {
					controller.initialized = false;
					if (controller.callback != null)
						controller.callback.onDeviceDisconnected();
				}
			} else
				controller.callback.onReset();
		} else {
			controller.callback
					.onState(1001);
		}
	}

	private void dealGetFirmwareVerOnServer() {
		controller.busy = false;
		Map<String, String> tMap = controller.resultMap;
		Log.d("CAFSwipeController", "dealGetFirmwareVerOnServer...");
		// In the null-map and error-code branches the callback is checked for null before use; the
		// final branch calls it directly.
		if (tMap == null) {
			Log.d("CAFSwipeController", "dealGetFirmwareVerOnServer...tMap is null");
			if (controller.callback != null)
				controller.callback
						.onState(1001);
		} else {
			// "0012", "0009", "0010" and "0011" map to states 1107, 1108, 1109 and 1111;
			// dealDownloadFirmware uses the same table.
			String result = tMap.get("0000");
			if ("0001".equals(result)) {
				if (controller.callback != null)
					controller.callback
							.onState(1001);
			} else if ("0012".equals(result)) {
				if (controller.callback != null) {
					controller.callback
							.onState(1107);
				}
			} else if ("0009".equals(result)) {
				if (controller.callback != null) {
					controller.callback
							.onState(1108);
				}
			} else if ("0010".equals(result)) {
				if (controller.callback != null) {
					controller.callback
							.onState(1109);
				}
			} else if ("0011".equals(result)) {
				if (controller.callback != null) {
					controller.callback
							.onState(1111);
				}
			} else {
				if (!tMap.get("isNewVer").equals("false"))
					tMap.get("KEY");
				// Any other code passes the whole result map to onConfigured; the map must contain
				// "isNewVer", since its value is compared without a null check.
				controller.callback.onConfigured(tMap);
			}
		}
	}

	private void dealDownloadFirmware() {
		controller.busy = false;
		Map<String, String> tMap = controller.resultMap;
		Log.d("CAFSwipeController", "dealDownloadFirmware...");
		if (tMap == null) {
			Log.d("CAFSwipeController", "dealDownloadFirmware...tMap is null");
			if (controller.callback != null)
				controller.callback
						.onState(1001);
		} else {
			String result = tMap.get("0000");
			if ("0001".equals(result)) {
				if (controller.callback != null)
					controller.callback
							.onState(1001);
			} else if ("0012".equals(result)) {
				if (controller.callback != null) {
					controller.callback
							.onState(1107);
				}
			} else if ("0009".equals(result)) {
				if (controller.callback != null) {
					controller.callback
							.onState(1108);
				}
			} else if ("0010".equals(result)) {
				if (controller.callback != null) {
					controller.callback
							.onState(1109);
				}
			} else if ("0011".equals(result)) {
				if (controller.callback != null) {
					controller.callback
							.onState(1111);
				}
			} else {
				// On success only the downloaded file's full path is reported; it is null if the
				// map lacks FILE_FULLPATH.
				String firmwareFullPath = tMap.get("FILE_FULLPATH");
				Log.d("CAFSwipeController",
						"dealDownloadFirmware，firmwareFullPath = "
								+ firmwareFullPath);
				controller.callback.onStatus(firmwareFullPath);
			}
		}
	}
}
