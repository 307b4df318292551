/*
 * Stand-in for the fuel-injection unit, a device that can't be had here. It is a simulated
 * controller that answers the serial commands the app sends over Bluetooth (v connect, q
 * disconnect, s status, m spark mode, r read, i/b/w buffer writes) from its own state: an EEPROM
 * that writes change and reads return, a spark mode, a model code, a firmware version and program
 * date, and status values that a run or a test sets. pair() makes it a paired device of
 * Robolectric's Bluetooth adapter; UnitBluetoothDevice hands it each socket the app opens to it.
 */
package com.obtevia.stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StandInUnit {
    public static final String ADDRESS = "00:1B:DC:0F:00:01";
    public static final String NAME = "EFI unit";

    private static final Map<String, StandInUnit> UNITS = new ConcurrentHashMap<String, StandInUnit>();

    /** Four characters, as the connect reply carries it. */
    public volatile String model = "H009";
    public volatile int major = 2;
    public volatile int minor = 10;
    public volatile String programDate = "20240115";
    /** 0 is easy mode, 1 pro mode; a mode write changes the EEPROM mode, the next start the mode. */
    public volatile int nowMode = 1;
    public volatile int eepromMode = 1;

    /** Bit 0 engine running, 1 rev limiter working, 2 injection signal, 3 ignition signal. */
    public volatile int runningStatus;
    public volatile int engineSpeed;
    /** In tenths of a percent. */
    public volatile int throttle;
    public volatile int tpsAnalog;
    public volatile int resAnalog;
    /** In tenths. */
    public volatile int injectionRate;
    public volatile int revLimit;
    /** In tenths of a degree Celsius. */
    public volatile int temperature;

    /** Sends each reply in two pieces, as a radio link may deliver it. */
    public volatile boolean splitReplies;

    private final byte[] eeprom = new byte[0x8000];
    private final byte[] buffer = new byte[0x800];
    private String session;
    private final java.util.LinkedList<String> nextReplies = new java.util.LinkedList<String>();
    /** Every command received, in order. */
    public final java.util.List<String> commands = new java.util.concurrent.CopyOnWriteArrayList<String>();

    public StandInUnit() {
        java.util.Arrays.fill(eeprom, (byte) 0xFF);
        // Parameters: limiter cut on, 10000 rpm, TPS 600 to 3400, map 0, cooling fan 100.0 C
        int[] parameters = {1, 10000, 600, 3400, 8500, 100, 10, 6000, 0, 0, 6000, 0, 0, 0, 0, 1000};
        for (int i = 0; i < parameters.length; i++) {
            setWord(0x2000 + i * 2, parameters[i]);
        }
    }

    /**
     * Makes a unit a paired device of the default adapter, with Bluetooth on.
     */
    public static StandInUnit pair(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        shadowAdapter.setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(NAME);
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
        bonded.add(device);
        shadowAdapter.setBondedDevices(bonded);
        StandInUnit unit = new StandInUnit();
        UNITS.put(ADDRESS, unit);
        return unit;
    }

    static StandInUnit at(String address) {
        return UNITS.get(address);
    }

    public synchronized int word(int address) {
        return (short) (((eeprom[address] & 0xFF) << 8) | (eeprom[address + 1] & 0xFF));
    }

    public synchronized void setWord(int address, int value) {
        eeprom[address] = (byte) (value >> 8);
        eeprom[address + 1] = (byte) value;
    }

    /** The next commands, whatever they are, get these replies (such as E1 or E2) in turn. */
    public synchronized void replyNextWith(String... replies) {
        nextReplies.addAll(java.util.Arrays.asList(replies));
    }

    /**
     * Serves one socket the app opened, until the app closes it.
     */
    void serve(final BluetoothSocket socket) {
        final ShadowBluetoothSocket shadow = Shadow.extract(socket);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                InputStream in = shadow.getOutputStreamSink();
                OutputStream out = shadow.getInputStreamFeeder();
                StringBuilder pending = new StringBuilder();
                boolean connected = false;
                try {
                    while (true) {
                        if (in.available() > 0) {
                            byte[] bytes = new byte[in.available()];
                            int n = in.read(bytes);
                            pending.append(new String(bytes, 0, n, "ISO-8859-1"));
                            String command;
                            while ((command = nextCommand(pending)) != null) {
                                String reply = answer(command);
                                if (reply != null) {
                                    send(out, reply + "\n");
                                }
                            }
                        } else if (socket.isConnected()) {
                            connected = true;
                            Thread.sleep(2);
                        } else if (connected) {
                            return;
                        } else {
                            Thread.sleep(2);
                        }
                    }
                } catch (IOException e) {
                    // the app has gone
                } catch (InterruptedException e) {
                    // stopped
                }
            }
        }, "stand-in unit");
        thread.setDaemon(true);
        thread.start();
    }

    private void send(OutputStream out, String reply) throws IOException, InterruptedException {
        byte[] bytes = reply.getBytes("ISO-8859-1");
        if (splitReplies && bytes.length > 2) {
            out.write(bytes, 0, bytes.length / 2);
            out.flush();
            Thread.sleep(20);
            out.write(bytes, bytes.length / 2, bytes.length - bytes.length / 2);
        } else {
            out.write(bytes);
        }
        out.flush();
    }

    /**
     * Commands come with no end marker, so each is cut off by its form.
     */
    private static String nextCommand(StringBuilder pending) {
        while (pending.length() > 0) {
            int length;
            switch (pending.charAt(0)) {
                case 'v': length = 24; break;
                case 'q':
                case 's': length = 3; break;
                case 'm': length = pending.length() > 3 && pending.charAt(3) == ':' ? 8 : 3; break;
                case 'r':
                case 'i':
                case 'w': length = 8; break;
                case 'b': length = 41; break;
                default:
                    pending.deleteCharAt(0);
                    continue;
            }
            if (pending.length() < length) {
                return null;
            }
            String command = pending.substring(0, length);
            pending.delete(0, length);
            return command;
        }
        return null;
    }

    synchronized String answer(String command) {
        commands.add(command);
        char kind = command.charAt(0);
        String socketNo = command.substring(1, 3);
        if (kind == 'q') {
            if (socketNo.equals(session)) {
                session = null;
            }
            return null;
        }
        if (!nextReplies.isEmpty()) {
            return nextReplies.removeFirst();
        }
        if (kind == 'v') {
            session = socketNo;
            nowMode = eepromMode == 0 ? 0 : nowMode;
            return String.format("V:%02d.%02d%sA%s%s", major, minor, model, nowMode == 0 ? "E" : "P", programDate);
        }
        if (!socketNo.equals(session)) {
            return "E1";
        }
        switch (kind) {
            case 's':
                int[] fields = {runningStatus, engineSpeed, throttle, tpsAnalog, 0, resAnalog, injectionRate,
                        revLimit, 0, 0, 0, 0, 0, temperature};
                StringBuilder status = new StringBuilder("S");
                for (int i = 0; i < fields.length; i++) {
                    status.append(i > 0 ? "," : "").append(hex4(fields[i]));
                }
                return status.toString();
            case 'm':
                if (command.length() == 8) {
                    eepromMode = Integer.parseInt(command.substring(4), 16);
                }
                return "M" + hex4(nowMode) + "," + hex4(eepromMode);
            case 'r': {
                int address = Integer.parseInt(command.substring(4), 16);
                return "R" + command.substring(4) + ":" + hex(eeprom, address, 32);
            }
            case 'i': {
                int address = Integer.parseInt(command.substring(4), 16);
                System.arraycopy(eeprom, address, buffer, 0, buffer.length);
                return "I" + command.substring(4);
            }
            case 'b': {
                int offset = Integer.parseInt(command.substring(4, 8), 16);
                String data = command.substring(9);
                for (int i = 0; i < 16; i++) {
                    buffer[offset + i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
                }
                return "B" + command.substring(4, 8) + ":" + hex(buffer, offset, 32);
            }
            case 'w': {
                int address = Integer.parseInt(command.substring(4), 16);
                System.arraycopy(buffer, 0, eeprom, address, buffer.length);
                return "W";
            }
            default:
                return "E2";
        }
    }

    private static String hex4(int value) {
        return String.format("%04X", value & 0xFFFF);
    }

    private static String hex(byte[] bytes, int from, int count) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < from + count; i++) {
            s.append(String.format("%02X", i < bytes.length ? bytes[i] & 0xFF : 0xFF));
        }
        return s.toString();
    }
}
