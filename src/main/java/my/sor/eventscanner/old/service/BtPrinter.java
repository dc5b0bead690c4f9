/*
 * Drives a Bluetooth receipt printer. It owns a BluetoothService, tracks whether the printer is
 * connected, and turns ticket data into streams of printer command bytes and ASCII text.
 * startingBluetoothPrinter creates or restarts the service and asks it to connect to paired
 * devices whose names match a fixed list, while mHandler receives the service's status messages,
 * shows toasts and keeps isPrinterBluetoothConnected in step. Each public print method checks that
 * flag before sending anything (except doPrintTemplateV2 in test mode); when it is false it calls
 * reconnectPrinter and returns, so nothing is queued and the print must be requested again.
 * Otherwise it emits alignment, size, bold, text, QR, bitmap and newline commands through
 * SendDataString and SendDataByte, from a fixed layout or from a TemplatePrint held in AppBackend.
 * ctx must be set first, and the formatting helpers patch shared static arrays in Command before
 * sending them.
 */
package my.sor.eventscanner.old.service;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;

import my.sor.eventscanner.old.model.TemplatePrint;

public class BtPrinter {
    /**
     * Context for every Toast shown here, including those raised from mHandler; it starts as null,
     * so callers assign it before starting the printer or printing.
     */
    public Context ctx = null;
    /**
     * Becomes true only when mHandler sees a state-change message with arg1 3, and false again on
     * any other state or on a connection-lost message. The print methods read this flag, not
     * mService.getState(), to decide whether to print.
     */
    public boolean isPrinterBluetoothConnected = false;

    /**
     * Stops the service only when both the flag and the service's own state report a connection;
     * otherwise, including when mService was never created, it does nothing. This method does not
     * change the flag itself.
     */
    public void stoppingBlueToothPrinter() {
        // service state 3 = connected
        if (this.isPrinterBluetoothConnected &&
                this.mService != null &&
                this.mService.getState() == 3)
            this.mService.stop();
    }

    // ---------- PRINTER FUNCTION, BEGIN ----------- //

    BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Bundle keys that mHandler reads from the message data for MESSAGE_DEVICE_NAME and
     * MESSAGE_TOAST.
     */
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    /**
     * Message.what codes; MESSAGE_READ and MESSAGE_WRITE have no case in mHandler's switch, so
     * messages carrying them cause no action.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    /**
     * A lost connection clears the connected flag as well as showing a toast; an unable-to-connect
     * message only shows a toast and leaves the flag as it was.
     */
    public static final int MESSAGE_CONNECTION_LOST = 6;
    public static final int MESSAGE_UNABLE_CONNECT = 7;

    /**
     * Created on the first startingBluetoothPrinter call with ctx and mHandler, then reused.
     * reconnectPrinter and the send helpers call it directly, so startingBluetoothPrinter must run
     * before them.
     */
    public BluetoothService mService = null;

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * constructs BtPrinter and runs handleMessage on that thread, which must have a Looper. It is
     * the only code that sets isPrinterBluetoothConnected to true.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    // arg1 is the service state: 3 connected, 2 connecting, 1 listen, 0 none
                    switch (msg.arg1) {
                        case 3:
                            isPrinterBluetoothConnected = true;
                            break;
                        // Connecting counts as not connected, so a print requested during a
                        // connection attempt starts another reconnect instead of printing.
                        case 2:
                            isPrinterBluetoothConnected = false;
                            break;
                        case 1:
                        case 0:
                            isPrinterBluetoothConnected = false;
                            break;
                    }
                    break;
                case MESSAGE_DEVICE_NAME:
                    // The device name is only shown in the toast; it is not stored anywhere.
                    String mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    Toast.makeText(ctx, "Connected to "
                            + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    break;
                case MESSAGE_TOAST:
                    Toast.makeText(ctx, msg.getData().getString(TOAST),
                            Toast.LENGTH_SHORT).show();
                    break;
                case MESSAGE_CONNECTION_LOST:
                    Toast.makeText(ctx, "Device connection was lost", Toast.LENGTH_SHORT).show();
                    isPrinterBluetoothConnected = false;
                    break;
                case MESSAGE_UNABLE_CONNECT:
                    Toast.makeText(ctx, "Unable to connect device", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Can be called more than once: a service is built only when none exists, and an existing one
     * is restarted only when its state is 0. A missing adapter produces a toast but execution
     * still continues into the service setup and device scan.
     */
    public void startingBluetoothPrinter() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            Toast.makeText(ctx, "Bluetooth is not available", Toast.LENGTH_LONG).show();
        }

        // Initialize the BluetoothService to perform bluetooth connections
        if (mService != null) {
            // Per the state values noted in mHandler, 0 means none; a service that is listening,
            // connecting or connected is left alone.
            if (mService.getState() == 0) {
                mService.start();
            }
        } else {
            mService = new BluetoothService(ctx, mHandler);
            mService.start();
        }

        try {
            // Every paired device whose name matches one of three hard-coded names is announced
            // and passed to connect in iteration order, so if several match, connect is called for
            // each. Any exception ends the loop and is shown as a short toast, and later devices
            // are not tried.
            Set<BluetoothDevice> a_dev = mService.getPairedDev();
            for (BluetoothDevice dev : a_dev) {
                // Both sides are upper-cased before equals, so the match ignores case; a device
                // whose getName returns null throws here and ends the scan through the catch
                // below.
                if (!dev.getName().toUpperCase().equals("Richtech".toUpperCase()) &&
                   ! dev.getName().toUpperCase().equals("EP5805AI".toUpperCase()) &&
                        !dev.getName().toUpperCase().equals("BlueTooth Printer".toUpperCase())
                   )
                    continue;

                Toast.makeText(ctx, "Found : " + dev.getName(), Toast.LENGTH_LONG).show();
                mService.connect(dev);
            }
        } catch (Exception e) {
            Toast.makeText(ctx, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the same name match as startingBluetoothPrinter over the same names, with no try block,
     * so exceptions reach the caller. mService must already be set by startingBluetoothPrinter.
     */
    void reconnectPrinter() {
        // Called from the print methods when the connected flag is false. It only starts
        // connection attempts and prints nothing; the flag changes later through mHandler.
        Set<BluetoothDevice> a_dev = mService.getPairedDev();
        for (BluetoothDevice dev : a_dev) {
            if (!dev.getName().toUpperCase().equals("Richtech".toUpperCase()) &&
                !dev.getName().toUpperCase().equals("EP5805AI".toUpperCase()) &&
                !dev.getName().toUpperCase().equals("BlueTooth Printer".toUpperCase())
                    )
                continue;

            Toast.makeText(ctx, "Found : " + dev.getName(), Toast.LENGTH_LONG).show();
            mService.connect(dev);
        }
    }

    /**
     * Sends text as US-ASCII bytes. Outside test mode it refuses to send unless the service state
     * is 3, and shows a toast instead; in test mode that check is skipped but the bytes still go
     * to mService.write. An empty string sends nothing.
     */
    private void SendDataString(String data) {
        if (!AppBackend.TEST_WITHOUT_PRINTER && mService.getState() != 3) {
            Toast.makeText(ctx, "Printer Not Connected", Toast.LENGTH_SHORT).show();
            return;
        }
        if (data.length() > 0) {
            try {
                mService.write(data.getBytes("US-ASCII"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes raw command bytes with no connection check. In test mode it returns before touching
     * mService, so images, QR codes and formatting commands are dropped while text from
     * SendDataString is still written.
     */
    private void SendDataByte(byte[] data) {
        if (AppBackend.TEST_WITHOUT_PRINTER)
            return;
        mService.write(data);
    }

    /**
     * Builds one QR command: two fixed header bytes, then version 1, error-correction level 3 and
     * the given magnification, then a two-byte length, then the GBK-encoded text. The
     * magnification is cast to a byte without a range check, and null is returned if GBK encoding
     * is unsupported.
     */
    private byte[] getQRCommandMagnification(String str, int nMagnification) {
        int nVersion = 1;
        int nErrorCorrectionLevel = 3;
        byte[] bCodeData = null;
        try {
            bCodeData = str.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        byte[] command = new byte[bCodeData.length + 7];
        command[0] = 0x1B;
        command[1] = 0x5A;

        command[2] = (byte) nVersion;
        command[3] = (byte) nErrorCorrectionLevel;
        command[4] = (byte) nMagnification;

        // The length is split low byte first: a 300-byte payload (0x012C) puts 0x2C at index 5 and
        // 0x01 at index 6, in a 307-byte array. Lengths above 65535 lose their upper bits.
        command[5] = (byte) (bCodeData.length & 0xFF);
        command[6] = (byte) (((bCodeData.length) & 0xFF00) >> 8);

        System.arraycopy(bCodeData, 0, command, 7, bCodeData.length);
        return command;
    }

    /**
     * Produces exactly the bytes getQRCommandMagnification gives with magnification 6; used for
     * literal QR text in templates and for the ticket code in the Olddo layouts.
     */
    private byte[] getQRCommand(String str) {
        int nVersion = 1;
        int nErrorCorrectionLevel = 3;
        int nMagnification = 6;
        byte[] bCodeData = null;
        try {
            bCodeData = str.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        byte[] command = new byte[bCodeData.length + 7];
        command[0] = 0x1B;
        command[1] = 0x5A;

        command[2] = (byte) nVersion;
        command[3] = (byte) nErrorCorrectionLevel;
        command[4] = (byte) nMagnification;

        command[5] = (byte) (bCodeData.length & 0xFF);
        command[6] = (byte) (((bCodeData.length) & 0xFF00) >> 8);

        System.arraycopy(bCodeData, 0, command, 7, bCodeData.length);
        return command;
    }

    /**
     * Command.ESC_Align is a shared static array: its third byte is overwritten with 1 here and
     * with 0 in leftText before the same array is sent, so whichever ran last decides what a later
     * send of that array contains.
     */
    void centerText() {
        Command.ESC_Align[2] = 1;
        SendDataByte(Command.ESC_Align);
    }

    void leftText() {
        Command.ESC_Align[2] = 0;
        SendDataByte(Command.ESC_Align);
    }

    void printNewLine(int count) {
        for (int i = 0; i < count; i++)
            SendDataByte(new byte[]{0x0A});
    }

    /**
     * Merges width and height into one byte: the width index picks the high nibble from times and
     * the height index the low nibble from heights, e.g. (1, 1) gives 0x11 and (3, 3) gives 0x30 +
     * 0x03 = 0x33. Both indices must be 0 to 3; larger ones throw ArrayIndexOutOfBoundsException.
     * The shared Command.GS_ExclamationMark array is patched before sending.
     */
    void setFontSize(int nWidthTimes, int nHeightTimes) {
        final byte[] times = new byte[]{0x00, 0x10, 0x20, 0x30};
        final byte[] heights = new byte[]{0x00, 0x01, 0x02, 0x03};
        Command.GS_ExclamationMark[2] = (byte) (times[nWidthTimes] + heights[nHeightTimes]);
        SendDataByte(Command.GS_ExclamationMark);
    }

    /**
     * Puts the same value into the third byte of both ESC_E and ESC_G and sends both; the ticket
     * layouts surround the large rider number with setBold(1) and setBold(0).
     */
    void setBold(int bold) {
        Command.ESC_E[2] = (byte) bold;
        Command.ESC_G[2] = (byte) bold;
        SendDataByte(Command.ESC_E);
        SendDataByte(Command.ESC_G);
    }

    /**
     * Returns its input unchanged; the print methods still pass names through it before wrapping.
     */
    String firstCap(String inp) {
        return inp;
    }

    /**
     * Wraps a name into lines of at most per_line characters by greedily joining
     * whitespace-separated words. A name that already fits comes back as one element, untrimmed.
     * Example with 15: 'ALPHA BRAVO CHARLIE DELTA' (25 chars) builds 'ALPHA BRAVO' (11); adding
     * CHARLIE would make 19, so that line is stored and 'CHARLIE DELTA' (13) is added at the end.
     * Callers print only the first two elements.
     */
    ArrayList<String> split_name(String inp, Integer per_line) {
        ArrayList<String> rst = new ArrayList<String>();

        if (inp.length() <= per_line) {
            rst.add(inp);
            return rst;
        }

        String[] tmp = inp.split("\\s+");
        if (tmp.length > 0) {
            String prev_str = "";

            for (int idx = 0; idx < tmp.length; idx++) {
                // A word longer than per_line is never broken and becomes a line of its own; if
                // the very first word is too long, the still-empty prev_str is added first, giving
                // an empty first line.
                if ((prev_str + " " + tmp[idx]).trim().length() <= per_line)
                    prev_str = (prev_str + " " + tmp[idx]).trim();
                else {
                    rst.add(prev_str);
                    prev_str = tmp[idx];
                }
            }

            if (!prev_str.equals("")) //something lefts
                rst.add(prev_str);
        }

        return rst;
    }

    /**
     * Linear, case-sensitive search of AppBackend.bmp_templateName where the first match wins. An
     * unknown name returns 0, so the first bitmap in AppBackend.bmp_templatePrint is printed
     * rather than none.
     */
    int getBitmapIndex(String name) {
        for (int i = 0; i < AppBackend.bmp_templateName.size(); i++) {
            if (name.equals(AppBackend.bmp_templateName.get(i)))
                return i;
        }

        return 0;
    }
    //\=================================================\\
    //  TEMPLATE DRIVEN
    public void doPrintTemplateV2(String key, String name, String rider_no, String ticket, String checkin_time, JsonObject json) {
        // Prints one receipt from the TemplatePrint stored under key, filling variable rows from
        // the arguments and json. Rows are read by position from the parallel lists alignment,
        // type, text, size and nl, so the other four must be at least as long as alignment. A
        // missing template shows a toast and prints nothing; with no connection and test mode off,
        // it starts a reconnect and returns.
        name = firstCap(name);

        // Wrapped at 15 characters; only the first two lines ever reach the printer for a
        // rider_name row.
        ArrayList<String> a_name = split_name(name, 15);

        TemplatePrint tpl = AppBackend.map_templatePrint.get(key);
        if (tpl == null) {
            Toast.makeText(ctx, "Printout Template " + key + " not defined!", Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPrinterBluetoothConnected && !AppBackend.TEST_WITHOUT_PRINTER) {
            Toast.makeText(ctx, "BlueTooth Printer Not Connected. Reconecting ...", Toast.LENGTH_SHORT).show();

            reconnectPrinter();
            return;
        }

        // Looked up once before the loop, so every emer_name or emer_no row in the template prints
        // the same values.
        String emer_name = AppBackend.jsonStr(json, "emer_name");
        String emer_phone = AppBackend.jsonStr(json, "emer_phone");

        for (int idx = 0; idx < tpl.alignment.size(); idx++) {
            String alignment = tpl.alignment.get(idx);
            String type = tpl.type.get(idx);
            String text = tpl.text.get(idx);
            String sz = tpl.size.get(idx);
            String s_nl = tpl.nl.get(idx);
            // A missing or non-numeric nl falls back to one newline, e.g. '3' gives three line
            // feeds and '' gives one. Only text rows use it; QR and image rows always end with
            // exactly one newline.
            int nl = 1;
            try {
                nl = Integer.parseInt(s_nl);
            } catch (Exception e) {
            }

            // Defaults to 6 when size is not a number. It only sets the magnification of a ticket
            // QR code; text rows switch on the raw size string instead.
            int n_sz = 6;
            try {
                n_sz = Integer.parseInt(sz);
            } catch (Exception e) {
            }

            // A ticket QR row encodes the ticket argument at the row's size, e.g. size '4' gives
            // magnification 4; any other text is encoded literally at magnification 6. QR and
            // image rows ignore alignment and nl.
            if (type.equals("qrcode")) {
                if (text.equals("ticket"))
                    SendDataByte(getQRCommandMagnification(ticket, n_sz));
                else
                    SendDataByte(getQRCommand(text)); //whatever set on custom qrcode
                printNewLine(1);
            } else if (type.equals("varimage")) {
                Bitmap bmp = null;
                try {
                    // The json field 'varimage_' followed by text names a bitmap, e.g. text 'logo'
                    // reads 'varimage_logo'. Any failure, such as a missing field or a bad index,
                    // is swallowed and leaves bmp null, so only the newline prints.
                    String bmp_name = json.get("varimage_" + text).getAsString();
                    int bmp_idx = getBitmapIndex(bmp_name);
                    bmp = AppBackend.bmp_templatePrint.get(bmp_idx);
                } catch (Exception e) {
                }

                if (bmp != null) {
                    // The bitmap is converted on every print, and ESC_Init and LF are sent, in
                    // that order, before its data.
                    byte[] data = PrintPicture.POS_PrintBMP(bmp, 384, 0);
                    SendDataByte(Command.ESC_Init);
                    SendDataByte(Command.LF);
                    SendDataByte(data);
                }
                printNewLine(1);
            } else if (type.equals("image")) {
                Bitmap bmp = null;
                try {
                    // Here text is a numeric index straight into AppBackend.bmp_templatePrint
                    // rather than a name; a non-number or out-of-range index leaves bmp null.
                    int bmp_idx = Integer.parseInt(text);
                    bmp = AppBackend.bmp_templatePrint.get(bmp_idx);
                } catch (Exception e) {
                }

                if (bmp != null) {
                    byte[] data = PrintPicture.POS_PrintBMP(bmp, 384, 0);
                    SendDataByte(Command.ESC_Init);
                    SendDataByte(Command.LF);
                    SendDataByte(data);
                }
                printNewLine(1);
            } else {
                // Any alignment value other than exactly 'C' prints left-aligned.
                if (alignment.equals("C"))
                    centerText();
                else
                    leftText();

                // Only '0', '1' and '2' send a size command; any other size string, such as a
                // magnification '6' meant for QR rows, sends none for this row.
                switch (sz) {
                    case "0":
                        setFontSize(0, 0);
                        break;
                    case "1":
                        setFontSize(1, 1);
                        break;
                    case "2":
                        setFontSize(2, 2);
                        break;
                }
                if (type.equals("var")) {
                    // A wrapped name prints as two lines with alignment and size sent again before
                    // the second; that second line is always centred, even on a left-aligned row.
                    if (text.equals("rider_name")) {
                        if (a_name.size() == 1) {
                            SendDataString(a_name.get(0));
                        } else {
                            String name1 = a_name.get(0);
                            SendDataString(name1);
                            printNewLine(1);

                            centerText();
                            switch (sz) {
                                case "0":
                                    setFontSize(0, 0);
                                    break;
                                case "1":
                                    setFontSize(1, 1);
                                    break;
                                case "2":
                                    setFontSize(2, 2);
                                    break;
                            }
                            String name2 = a_name.get(1);
                            SendDataString(name2);
                        }
                    } else if (text.equals("rider_no"))
                        SendDataString(rider_no);
                    else if (text.equals("ticket"))
                        SendDataString(ticket);
                    else if (text.equals("checkin_time"))
                        SendDataString(checkin_time);
                    else if (text.equals("emer_name"))
                        SendDataString(emer_name);
                    else if (text.equals("emer_no"))
                        SendDataString(emer_phone);
                    else if (json.get(text) != null) {
                        // Reached for any var name not matched above; an absent json field prints
                        // nothing, though the row's newlines still follow.
                        String varValue = json.get(text).getAsString();
                        SendDataString(varValue);
                    }
                }
                // Custom rows print the template text literally. A row whose type matches none of
                // the handled values still sends alignment and size and then its newlines, so it
                // acts as spacing.
                if (type.equals("custom"))
                    SendDataString(text);

                printNewLine(nl);
            }
        }
    }

    //\=================================================\\
    //  TEMPLATE DRIVEN
    public void doPrintTemplate(String key, String name, String rider_no, String ticket, String checkin_time) {
        // Earlier variant without json: names wrap at 20 characters and only the first line is
        // printed, only four var names are recognised, and varimage rows fall into the text branch
        // and print only newlines.
        name = firstCap(name);

        ArrayList<String> a_name = split_name(name, 20);

        TemplatePrint tpl = AppBackend.map_templatePrint.get(key);
        if (tpl == null) {
            Toast.makeText(ctx, "Printout Template " + key + " not defined!", Toast.LENGTH_LONG).show();
            return;
        }

        // Unlike doPrintTemplateV2, this check ignores AppBackend.TEST_WITHOUT_PRINTER, so even in
        // test mode nothing prints until the flag is true.
        if (!isPrinterBluetoothConnected) {
            Toast.makeText(ctx, "BlueTooth Printer Not Connected. Reconecting ...", Toast.LENGTH_SHORT).show();

            reconnectPrinter();
            return;
        }

        for (int idx = 0; idx < tpl.alignment.size(); idx++) {
            String alignment = tpl.alignment.get(idx);
            String type = tpl.type.get(idx);
            String text = tpl.text.get(idx);
            String sz = tpl.size.get(idx);
            String s_nl = tpl.nl.get(idx);
            int nl = 1;
            try {
                nl = Integer.parseInt(s_nl);
            } catch (Exception e) {
            }

            int n_sz = 6;
            try {
                n_sz = Integer.parseInt(sz);
            } catch (Exception e) {
            }

            if (type.equals("qrcode")) {
                if (text.equals("ticket"))
                    SendDataByte(getQRCommandMagnification(ticket, n_sz));
                else
                    SendDataByte(getQRCommand(text)); //whatever set on custom qrcode
                printNewLine(1);
            } else if (type.equals("image")) {
                Bitmap bmp = null;
                try {
                    int bmp_idx = Integer.parseInt(text);
                    bmp = AppBackend.bmp_templatePrint.get(bmp_idx);
                } catch (Exception e) {
                }

                if (bmp != null) {
                    byte[] data = PrintPicture.POS_PrintBMP(bmp, 384, 0);
                    SendDataByte(Command.ESC_Init);
                    SendDataByte(Command.LF);
                    SendDataByte(data);
                }
                printNewLine(1);
            } else {
                if (alignment.equals("C"))
                    centerText();
                else
                    leftText();

                switch (sz) {
                    case "0":
                        setFontSize(0, 0);
                        break;
                    case "1":
                        setFontSize(1, 1);
                        break;
                    case "2":
                        setFontSize(2, 2);
                        break;
                }
                // Each var name is tested with a separate if; since text can equal only one of
                // them, at most one value is sent.
                if (type.equals("var")) {
                    if (text.equals("rider_name"))
                        SendDataString(a_name.get(0));

                    if (text.equals("rider_no")) {
                        SendDataString(rider_no);
                    }

                    if (text.equals("ticket"))
                        SendDataString(ticket);

                    if (text.equals("checkin_time"))
                        SendDataString(checkin_time);
                }
                if (type.equals("custom")) {
                    SendDataString(text);
                }
                printNewLine(nl);
            }
        }
    }

    /**
     * Prints a fixed layout: scan type, title and sub title, the name, the rider number large and
     * bold, two identical coupon blocks, and a tear-off stub with the rider number, name and sub
     * title. The connection check runs before any name processing.
     */
    public void doPrintTicket(String scan_type, String title, String sub_title, String name, String rider_no, String ticket, Bitmap bmp) {
        if (!isPrinterBluetoothConnected) {
            Toast.makeText(ctx, "BlueTooth Printer Not Connected. Reconecting ...", Toast.LENGTH_SHORT).show();
            reconnectPrinter();

            return;
        }

        name = firstCap(name);

        // Header name lines use size (1, 1); the tear-off stub repeats the same lines at (0, 0).
        ArrayList<String> a_name = split_name(name, 15);

        centerText();
        setFontSize(1, 1);
        SendDataString(scan_type);
        printNewLine(1);

        centerText();
        setFontSize(0, 0);
        SendDataString(title);
        printNewLine(1);
        centerText();
        setFontSize(0, 0);
        SendDataString(sub_title);
        printNewLine(2);

        if (a_name.size() == 1) {
            centerText();
            setFontSize(1, 1);
            SendDataString(a_name.get(0));
            printNewLine(1);
        } else {
            String name1 = a_name.get(0);
            String name2 = a_name.get(1);

            centerText();
            setFontSize(1, 1);
            SendDataString(name1);
            printNewLine(1);

            centerText();
            setFontSize(1, 1);
            SendDataString(name2);
            printNewLine(1);
        }
        printNewLine(1);

        centerText();
        setFontSize(1, 1);
        SendDataString("Rider Pass #");
        printNewLine(2);

        centerText();
        setBold(1);
        // Indices 3 and 3 are the largest the setFontSize tables allow.
        setFontSize(3, 3);
        SendDataString(rider_no);
        setBold(0);
        printNewLine(2);

        // When given, the same bitmap prints three times: before each coupon block and before the
        // tear-off stub. A null bmp skips the image but keeps the blank line that follows.
        if (bmp != null) {
            byte[] data = PrintPicture.POS_PrintBMP(bmp, 384, 0);
            SendDataByte(Command.ESC_Init);
            SendDataByte(Command.LF);
            SendDataByte(data);
            printNewLine(1);
        }
        printNewLine(1);

        centerText();
        setFontSize(0, 0);
        SendDataString("FOOD TRUCK MEAL COUPON");
        printNewLine(2);

        centerText();
        setFontSize(1, 1);
        SendDataString("RM 5");
        printNewLine(2);

        centerText();
        setFontSize(0, 0);
        SendDataString("Not redeemable for cash");
        printNewLine(1);

        centerText();
        setFontSize(0, 0);
        SendDataString("Valid on 30/8/17 only");
        printNewLine(1);

        if (bmp != null) {
            byte[] data = PrintPicture.POS_PrintBMP(bmp, 384, 0);
            SendDataByte(Command.ESC_Init);
            SendDataByte(Command.LF);
            SendDataByte(data);
            printNewLine(1);
        }
        printNewLine(1);

        centerText();
        setFontSize(0, 0);
        SendDataString("FOOD TRUCK MEAL COUPON");
        printNewLine(2);

        centerText();
        setFontSize(1, 1);
        SendDataString("RM 5");
        printNewLine(2);

        centerText();
        setFontSize(0, 0);
        SendDataString("Not redeemable for cash");
        printNewLine(1);

        centerText();
        setFontSize(0, 0);
        SendDataString("Valid on 30/8/17 only");
        printNewLine(1);

        if (bmp != null) {
            byte[] data = PrintPicture.POS_PrintBMP(bmp, 384, 0);
            SendDataByte(Command.ESC_Init);
            SendDataByte(Command.LF);
            SendDataByte(data);
            printNewLine(1);
        }
        printNewLine(1);

        centerText();
        setFontSize(0, 0);
        SendDataString("Tear n drop into LUCKY DRAW BOX");
        printNewLine(1);
        printNewLine(1);

        centerText();
        setFontSize(1, 1);
        SendDataString("Lucky Draw No.");
        printNewLine(2);

        centerText();
        setBold(1);
        setFontSize(3, 3);
        SendDataString(rider_no);
        setBold(0);
        printNewLine(2);

        // The single-line case has no newline of its own and relies on the printNewLine after the
        // if.
        if (a_name.size() == 1) {
            centerText();
            setFontSize(0, 0);
            SendDataString(a_name.get(0));
        } else {
            String name1 = a_name.get(0);
            String name2 = a_name.get(1);

            centerText();
            setFontSize(0, 0);
            SendDataString(name1);
            printNewLine(1);

            centerText();
            setFontSize(0, 0);
            SendDataString(name2);
        }
        printNewLine(1);

        centerText();
        setFontSize(0, 0);
        SendDataString(sub_title);
        printNewLine(3);
    }

    /**
     * Shorter fixed layout: scan type, a fixed heading line where doPrintTicket prints title, the
     * sub title, the name, a collection instruction and the optional bitmap. rider_no and ticket
     * are not printed.
     */
    public void doPrintTicketV1(String scan_type, String title, String sub_title, String name, String rider_no, String ticket, Bitmap bmp) {
        if (!isPrinterBluetoothConnected) {
            Toast.makeText(ctx, "BlueTooth Printer Not Connected. Reconecting ...", Toast.LENGTH_SHORT).show();
            reconnectPrinter();

            return;
        }

        ArrayList<String> a_name = split_name(firstCap(name), 15);

        centerText();
        setFontSize(1, 1);
        SendDataString(scan_type);
        printNewLine(1);

        centerText();
        setFontSize(0, 0);
        SendDataString("Kayuhan Kasih Merdeka 2017");
        printNewLine(1);
        centerText();
        setFontSize(0, 0);
        SendDataString(sub_title);
        printNewLine(2);

        if (a_name.size() == 1) {
            centerText();
            setFontSize(1, 1);
            SendDataString(a_name.get(0));
            printNewLine(1);
        } else {
            String name1 = a_name.get(0);
            String name2 = a_name.get(1);

            centerText();
            setFontSize(1, 1);
            SendDataString(name1);
            printNewLine(1);

            centerText();
            setFontSize(1, 1);
            SendDataString(name2);
            printNewLine(1);
        }
        printNewLine(1);

        // No alignment call comes before this line, so centre, sent for the name, is still the
        // last alignment sent; leftText follows for the indented counter line.
        setFontSize(0, 0);
        SendDataString("Please collect T-Shirt at ");
        printNewLine(1);
        leftText();
        SendDataString("   T-SHIRT COUNTER");
        printNewLine(1);

        if (bmp != null) {
            byte[] data = PrintPicture.POS_PrintBMP(bmp, 384, 0);
            SendDataByte(Command.ESC_Init);
            SendDataByte(Command.LF);
            SendDataByte(data);
            printNewLine(1);
        }
        printNewLine(3);
    }

    /**
     * Same layout as doPrintTicket, except that the first line carries the reprint count and the
     * current time replaces the sub title under the title. Example: scan_type 'CHECK-IN' with
     * tot_reprint 2 prints 'CHECK-IN #2'.
     */
    public void doReprintTicket(String scan_type, String title, String sub_title, String name, String rider_no, String ticket, Bitmap bmp, int tot_reprint) {
        if (!isPrinterBluetoothConnected) {
            Toast.makeText(ctx, "BlueTooth Printer Not Connected. Reconecting ...", Toast.LENGTH_SHORT).show();
            reconnectPrinter();

            return;
        }

        name = firstCap(name);

        ArrayList<String> a_name = split_name(name, 15);

        centerText();
        setFontSize(1, 1);
        scan_type = scan_type + " #" + tot_reprint; //recalculate reprint
        SendDataString(scan_type);
        printNewLine(1);

        centerText();
        setFontSize(0, 0);
        SendDataString(title);
        printNewLine(1);

        // The pattern gives a two-digit day, abbreviated month, four-digit year and 12-hour time
        // with an AM/PM marker, in the default locale and time zone; a new formatter is built on
        // each call.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy hh:mma");
        String s_now = sdf.format(Calendar.getInstance().getTime());

        // No alignment call precedes the timestamp; centre is the last one sent.
        setFontSize(0, 0);
        SendDataString(s_now);
        printNewLine(2);

        if (a_name.size() == 1) {
            centerText();
            setFontSize(1, 1);
            SendDataString(a_name.get(0));
            printNewLine(1);
        } else {
            String name1 = a_name.get(0);
            String name2 = a_name.get(1);

            centerText();
            setFontSize(1, 1);
            SendDataString(name1);
            printNewLine(1);

            centerText();
            setFontSize(1, 1);
            SendDataString(name2);
            printNewLine(1);
        }
        printNewLine(1);

        centerText();
        setFontSize(1, 1);
        SendDataString("Rider Pass #");
        printNewLine(2);

        centerText();
        setBold(1);
        setFontSize(3, 3);
        SendDataString(rider_no);
        setBold(0);
        printNewLine(2);

        if (bmp != null) {
            byte[] data = PrintPicture.POS_PrintBMP(bmp, 384, 0);
            SendDataByte(Command.ESC_Init);
            SendDataByte(Command.LF);
            SendDataByte(data);
            printNewLine(1);
        }
        printNewLine(1);

        centerText();
        setFontSize(0, 0);
        SendDataString("FOOD TRUCK MEAL COUPON");
        printNewLine(2);

        centerText();
        setFontSize(1, 1);
        SendDataString("RM 5");
        printNewLine(2);

        centerText();
        setFontSize(0, 0);
        SendDataString("Not redeemable for cash");
        printNewLine(1);

        centerText();
        setFontSize(0, 0);
        SendDataString("Valid on 30/8/17 only");
        printNewLine(1);

        if (bmp != null) {
            byte[] data = PrintPicture.POS_PrintBMP(bmp, 384, 0);
            SendDataByte(Command.ESC_Init);
            SendDataByte(Command.LF);
            SendDataByte(data);
            printNewLine(1);
        }
        printNewLine(1);

        centerText();
        setFontSize(0, 0);
        SendDataString("FOOD TRUCK MEAL COUPON");
        printNewLine(2);

        centerText();
        setFontSize(1, 1);
        SendDataString("RM 5");
        printNewLine(2);

        centerText();
        setFontSize(0, 0);
        SendDataString("Not redeemable for cash");
        printNewLine(1);

        centerText();
        setFontSize(0, 0);
        SendDataString("Valid on 30/8/17 only");
        printNewLine(1);

        if (bmp != null) {
            byte[] data = PrintPicture.POS_PrintBMP(bmp, 384, 0);
            SendDataByte(Command.ESC_Init);
            SendDataByte(Command.LF);
            SendDataByte(data);
            printNewLine(1);
        }
        printNewLine(1);

        centerText();
        setFontSize(0, 0);
        SendDataString("Tear n drop into LUCKY DRAW BOX");
        printNewLine(1);
        printNewLine(1);

        centerText();
        setFontSize(1, 1);
        SendDataString("Lucky Draw No.");
        printNewLine(2);

        centerText();
        setBold(1);
        setFontSize(3, 3);
        SendDataString(rider_no);
        setBold(0);
        printNewLine(2);

        if (a_name.size() == 1) {
            centerText();
            setFontSize(0, 0);
            SendDataString(a_name.get(0));
        } else {
            String name1 = a_name.get(0);
            String name2 = a_name.get(1);

            centerText();
            setFontSize(0, 0);
            SendDataString(name1);
            printNewLine(1);

            centerText();
            setFontSize(0, 0);
            SendDataString(name2);
        }
        printNewLine(1);

        centerText();
        setFontSize(0, 0);
        SendDataString(sub_title);
        printNewLine(3);
    }

    /**
     * Older layout: the name in small type first, then scan type, title, time, the rider number
     * and a QR code of ticket, followed by two numbered steps, the optional bitmap and a
     * lucky-draw stub. The time is formatted once and printed both near the top and at the end, so
     * the two copies match.
     */
    public void OlddoPrintTicket(String scan_type, String title, String sub_title, String name, String rider_no, String ticket, Bitmap bmp) {
        if (!isPrinterBluetoothConnected) {
            Toast.makeText(ctx, "BlueTooth Printer Not Connected. Reconecting ...", Toast.LENGTH_SHORT).show();
            reconnectPrinter();

            return;
        }

        name = firstCap(name);

        ArrayList<String> a_name = split_name(name, 15);

        if (a_name.size() == 1) {
            centerText();
            setFontSize(0, 0);
            SendDataString(a_name.get(0));
            printNewLine(1);
        } else {
            String name1 = a_name.get(0);
            String name2 = a_name.get(1);

            centerText();
            setFontSize(0, 0);
            SendDataString(name1);
            printNewLine(1);

            centerText();
            setFontSize(0, 0);
            SendDataString(name2);
            printNewLine(1);
        }

        setFontSize(1, 1);
        SendDataString(scan_type);
        printNewLine(1);

        setFontSize(0, 0);
        SendDataString(title);
        printNewLine(1);

        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy hh:mma");
        String s_now = sdf.format(Calendar.getInstance().getTime());

        setFontSize(0, 0);
        SendDataString(s_now);
        printNewLine(2);

        setFontSize(0, 0);
        SendDataString("Rider Pass #");
        printNewLine(1);

        setBold(1);
        setFontSize(3, 3);
        SendDataString(rider_no);
        setBold(0);
        printNewLine(2);

        // The QR code carries the ticket argument at magnification 6, not the rider number.
        byte[] data = getQRCommand(ticket);
        SendDataByte(data);
        printNewLine(1);

        setFontSize(0, 0);
        SendDataString("Step 1  Collect T-Shirt at ");
        printNewLine(1);
        leftText();
        SendDataString("           T-SHIRT COUNTER");
        printNewLine(1);

        if (bmp != null) {
            data = PrintPicture.POS_PrintBMP(bmp, 384, 0);
            SendDataByte(Command.ESC_Init);
            SendDataByte(Command.LF);
            SendDataByte(data);
            printNewLine(1);
        }

        centerText();
        setFontSize(0, 0);
        SendDataString("Step 2 Tear off and drop into");
        printNewLine(1);
        leftText();
        SendDataString("         LUCKY DRAW BOX");
        printNewLine(2);

        centerText();
        centerText();
        setFontSize(1, 1);
        SendDataString("Lucky Draw No.");
        printNewLine(2);

        centerText();
        setBold(1);
        setFontSize(3, 3);
        SendDataString(rider_no);
        setBold(0);
        printNewLine(2);

        if (a_name.size() == 1) {
            centerText();
            setFontSize(0, 0);
            SendDataString(a_name.get(0));
        } else {
            String name1 = a_name.get(0);
            String name2 = a_name.get(1);

            centerText();
            setFontSize(0, 0);
            SendDataString(name1);
            printNewLine(1);

            centerText();
            setFontSize(0, 0);
            SendDataString(name2);
        }
        printNewLine(1);

        centerText();
        setFontSize(0, 0);
        SendDataString(s_now);
        printNewLine(4);
    }

    /**
     * Follows OlddoPrintTicket with these changes: a toast names the reprint, scan_type gets ' #'
     * plus tot_reprint, the step 2 wording differs, and a final reprint line is printed before six
     * line feeds.
     */
    public void OlddoReprintTicket(String scan_type, String title, String sub_title, String name, String rider_no, String ticket, Bitmap bmp, int tot_reprint) {
        if (!isPrinterBluetoothConnected) {
            Toast.makeText(ctx, "BlueTooth Printer Not Connected. Reconecting ...", Toast.LENGTH_SHORT).show();
            reconnectPrinter();

            return;
        }

        // The toast is wrapped so that a failure while showing it cannot stop the print.
        try {
            Toast.makeText(ctx, "doing RE-PRINT : " + name, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }

        name = firstCap(name);

        ArrayList<String> a_name = split_name(name, 15);

        if (a_name.size() == 1) {
            centerText();
            setFontSize(0, 0);
            SendDataString(a_name.get(0));
            printNewLine(1);
        } else {
            String name1 = a_name.get(0);
            String name2 = a_name.get(1);

            centerText();
            setFontSize(0, 0);
            SendDataString(name1);
            printNewLine(1);

            centerText();
            setFontSize(0, 0);
            SendDataString(name2);
            printNewLine(1);
        }

        centerText();
        setFontSize(1, 1);
        scan_type = scan_type + " #" + tot_reprint; //recalculate reprint
        SendDataString(scan_type);
        printNewLine(1);

        setFontSize(0, 0);
        SendDataString(title);
        printNewLine(1);

        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy hh:mma");
        String s_now = sdf.format(Calendar.getInstance().getTime());

        setFontSize(0, 0);
        SendDataString(s_now);
        printNewLine(2);

        setFontSize(0, 0);
        SendDataString("Rider Pass #");
        printNewLine(1);

        setBold(1);
        setFontSize(3, 3);
        SendDataString(rider_no);
        setBold(0);
        printNewLine(2);

        byte[] data = getQRCommand(ticket);
        SendDataByte(data);
        printNewLine(1);

        setFontSize(0, 0);
        SendDataString("Step 1  Collect T-Shirt at ");
        printNewLine(1);
        leftText();
        SendDataString("           T-SHIRT COUNTER");
        printNewLine(1);

        if (bmp != null) {
            data = PrintPicture.POS_PrintBMP(bmp, 384, 0);
            SendDataByte(Command.ESC_Init);
            SendDataByte(Command.LF);
            SendDataByte(data);
            printNewLine(1);
        }

        centerText();
        setFontSize(0, 0);
        SendDataString("Step 2 Tear and drop into");
        printNewLine(1);
        leftText();
        SendDataString("         LUCKY DRAW BOX");
        printNewLine(2);

        centerText();
        centerText();
        setFontSize(1, 1);
        SendDataString("Lucky Draw No.");
        printNewLine(2);

        centerText();
        setBold(1);
        setFontSize(3, 3);
        SendDataString(rider_no);
        setBold(0);
        printNewLine(2);

        if (a_name.size() == 1) {
            centerText();
            setFontSize(0, 0);
            SendDataString(a_name.get(0));
        } else {
            String name1 = a_name.get(0);
            String name2 = a_name.get(1);

            centerText();
            setFontSize(0, 0);
            SendDataString(name1);
            printNewLine(1);

            centerText();
            setFontSize(0, 0);
            SendDataString(name2);
        }
        printNewLine(1);

        centerText();
        setFontSize(0, 0);
        SendDataString(s_now);
        printNewLine(1);

        centerText();
        setFontSize(0, 0);
        // Example: tot_reprint 3 prints 'RE-PRINT #3' at the bottom, matching the ' #3' added to
        // scan_type at the top.
        String re_print_two = "RE-PRINT #" + tot_reprint;
        SendDataString(re_print_two);
        printNewLine(6);
    }
    // ---------- PRINTER FUNCTION, END ------------- //
}
