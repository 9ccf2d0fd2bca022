/*
 * Adapts a UsbService to the IOWrapper_base read and write interface. Serial settings,
 * availability checks, reads and writes are forwarded to the service given to the constructor, and
 * without one those calls log and return 0, null or false. readDataWithWaitTime builds on
 * getReadStreamAvailableValue and readData: it polls every 100 ms until data appears or the wait
 * runs out, then drains the data in bursts separated by 50 ms guard sleeps, reporting progress to
 * an optional callback.
 */
package com.ralrero.lib.usb;

import com.ralrero.lib.Callback;
import com.ralrero.lib.Logger;
import com.google.common.primitives.Bytes;
import com.ralrero.lib.iowrapper.IOWrapper_base;

import java.util.ArrayList;
import java.util.List;

public class IOWrapper_usb extends IOWrapper_base {
	private static final String m_className = "IOWrapper_usb";

	/**
	 * Null after the no-argument constructor; every forwarding method checks it before use.
	 */
	private UsbService m_usbService;


	public IOWrapper_usb() {
		init();
	}

	public IOWrapper_usb(UsbService usbService) {
		init();

		m_usbService = usbService;
	}

	private void init() {
		m_usbService = null;
	}

	public void setBaudRate(int baudRate) {
		if (m_usbService != null)
			m_usbService.setBaudRate(baudRate);
		else {
			Logger.w(m_className, "setBaudRate, m_usbService is null");
		}
	}

	public void setDataBits(int dataBits) {
		if (m_usbService != null)
			m_usbService.setDataBits(dataBits);
		else {
			Logger.w(m_className, "setDataBits, m_usbService is null");
		}
	}

	public void setStopBits(int stopBits) {
		if (m_usbService != null)
			m_usbService.setStopBits(stopBits);
		else {
			Logger.w(m_className, "setStopBits, m_usbService is null");
		}
	}

	public void setParity(int parity) {
		if (m_usbService != null)
			m_usbService.setParity(parity);
		else {
			Logger.w(m_className, "setParity, m_usbService is null");
		}
	}

	public void setFlowControl(int flowControl) {
		if (m_usbService != null)
			m_usbService.setFlowControl(flowControl);
		else {
			Logger.w(m_className, "setFlowControl, m_usbService is null");
		}
	}

	@Override
	public int clearReadStream() {
		// Always reports 0 and never calls the service, so any data it has buffered stays put.
		return 0;
	}

	@Override
	public int getReadStreamAvailableValue() {
		int iRet = 0;

		if (m_usbService == null) {
			Logger.i(m_className, "getReadStreamAvailableValue, m_usbService is null");
			return iRet;
		}

		if (m_usbService != null) {
			iRet = m_usbService.getReadStreamAvailableValue();
		}

		return iRet;
	}

	@Override
	public byte[] readData(int maxLength) {
		byte[] buf = null;

		if (m_usbService == null) {
			Logger.i(m_className, "readData, m_usbService is null");
			return buf;
		}

		if (m_usbService != null) {
			// maxLength is passed through unchanged; readDataWithWaitTime passes -1.
			return m_usbService.read(maxLength);
		}

		return buf;
	}


	/**
	 * Read the data from the USB device with specific timeout.
	 *
	 * @param waitTimeInMs  long, A timeout time value in milliseconds.
	 * @param cb_progressText Receives the waiting progress text (in seconds).
	 * @return A byte array. If there is no data from the device, it returns {@code null}.
	 */
	@Override
	public byte[] readDataWithWaitTime(long waitTimeInMs, Callback<Object> cb_progressText) {
		List<Byte> readBufList = new ArrayList<>();

		long guardTimeInMs = 50;
		int iISAvailable;
		long tInMS = 100;
		long tWaitAccInMS = 0;
		boolean bSleepSuccess;
		long tmpWaitTimeInS = waitTimeInMs / 1000;
		long tmpTWaitAccInS;
		String strProgress;

		// Because the test uses <=, a 250 ms wait polls at 0, 100 and 200 ms accumulated and
		// sleeps about 300 ms in total; a wait of 0 still polls once and sleeps once.
		while (tWaitAccInMS <= waitTimeInMs) {
			iISAvailable = getReadStreamAvailableValue();
			if (iISAvailable > 0) {
				// Drains until a read returns null or nothing more is available, sleeping 50 ms
				// after each chunk so trailing bytes can arrive; the guard sleep's result is
				// ignored, and the break then ends the wait even if time remains.
				do {
					iISAvailable = 0;
					byte[] tmpBuffer = readData(-1);
					if (tmpBuffer != null) {
						readBufList.addAll(Bytes.asList(tmpBuffer));
						myThreadSleep(guardTimeInMs);
						iISAvailable = getReadStreamAvailableValue();
					}
				} while (iISAvailable > 0);
				break;
			}

			bSleepSuccess = myThreadSleep(tInMS);
			// An interrupted sleep stops the polling; no data has been collected at this point, so
			// the method returns null.
			if (!bSleepSuccess) {
				break;
			}
			tWaitAccInMS += tInMS;

			if (cb_progressText != null) {
				// Integer division truncates, so 1200 ms of a 2500 ms wait reads "Waiting time 1
				// of 2 (seconds)".
				tmpTWaitAccInS = tWaitAccInMS / 1000;
				strProgress = "Waiting time " + tmpTWaitAccInS + " of " + tmpWaitTimeInS + " (seconds)";
				cb_progressText.setParameter(strProgress);
				try {
					cb_progressText.call();
				} catch (Exception ex) {
					Logger.w(m_className, "ex: " + ex.toString());
				}
			}

		}

		if (cb_progressText != null) {
			// Sends an empty text once at the end to clear the progress display, whichever way the
			// loop ended.
			strProgress = "";
			cb_progressText.setParameter(strProgress);
			try {
				cb_progressText.call();
			} catch (Exception ex) {
				Logger.w(m_className, "ex: " + ex.toString());
			}
		}

		if (readBufList.size() == 0) {
			return null;
		} else {
			final byte[] readBuffer = Bytes.toArray(readBufList);
			return readBuffer;
		}

	}

	/**
	 * Returns true after a full sleep and false when interrupted.
	 */
	protected boolean myThreadSleep(long tInMS) {
		boolean bSuccess = false;

		try {
			Thread.sleep(tInMS);
			bSuccess = true;
		} catch (InterruptedException ie) {
			bSuccess = false;
			// kept for the caller, which can then see the cancellation
			Thread.currentThread().interrupt();
		}

		return bSuccess;
	}

	@Override
	public boolean writeData(byte[] buf) {
		boolean bRet = false;


		if (m_usbService == null) {
			Logger.i(m_className, "writeData, m_usbService is null");
			return false;
		}

		if (m_usbService != null) {
			bRet = m_usbService.write(buf);
		}

		return bRet;
	}

}
