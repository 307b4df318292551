/*
 * Reads and writes pump settings as CSV. Header lines come first, then a line holding only the
 * PUMP mark, then a switch row, a quantity row and a percent row. Reading runs a small state
 * machine in which mode counts how many of those three rows have been consumed, and each stage
 * skips rows until the first cell matches its pattern. Writing emits the same order, so a written
 * file reads back into the same fields.
 */
package com.obtevia.enigma.io;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.regex.Pattern;

public class PumpDataIO extends AbstractDataIO implements InOutDataIO {

  //-----------------------------------------------------------------------------
  private static final int TYPE_SWITCH = 1;
  private static final int TYPE_QUANTITY = 2;
  private static final int TYPE_PERCENT = 3;

  //-----------------------------------------------------------------------------
  private static final int[] TYPES = {0, TYPE_SWITCH, TYPE_QUANTITY, TYPE_PERCENT};

  //-----------------------------------------------------------------------------
  private static Pattern[] patterns =
      {null, switchPattern(), quentityPattern(), percentPattern()};

  //-----------------------------------------------------------------------------
  private String mark = "PUMP";

  //-----------------------------------------------------------------------------
  @Override
  public void read(InOutData dataIF, Reader reader) throws IOException {

    PumpData data = (PumpData) dataIF;

    // Stays 0 while scanning header lines, then becomes 1, 2 and 3 for the switch, quantity and
    // percent rows in that order.
    int mode = 0;
    CSVReader csvReader = new CSVReader(reader);
    for (String[] nextLine; (nextLine = csvReader.readNext()) != null; ) {

      if (mode > 0) {
        // Only the first cell is tested, so a line is skipped unless it fits the current stage;
        // for example "1" fits the switch stage, while "1500" fits quantity but not percent, which
        // allows at most three digits.
        if (!patterns[mode].matcher(nextLine[0]).find()) {
          continue;
        }

        switch (TYPES[mode]) {
          case TYPE_QUANTITY:
            readQuantity(data, nextLine);
            mode++;
            break;
          case TYPE_SWITCH:
            readSwitch(data, nextLine);
            mode++;
            break;
          case TYPE_PERCENT:
            readPercent(data, nextLine);
            mode++;
            break;
          default:
            break;
        }

      } else {
        // Before the mark every line is handed to readHeaderLine; the mark line itself is not.
        if (mark.equals(nextLine[0])) {
          mode = 1;
        } else {
          readHeaderLine(dataIF, nextLine);
        }
      }

      // After the percent row mode reaches 4, equal to TYPES.length, so reading stops and any
      // later lines are left unread.
      if (mode >= TYPES.length) {
        return;
      }
    }
  }

  //-----------------------------------------------------------------------------
  @Override
  public void write(InOutData dataIF, Writer writer) throws IOException {

    PumpData data = (PumpData) dataIF;
    CSVWriter csvWriter = new CSVWriter(writer);
    // The header goes out before the mark, matching the mode-0 stage of read.
    writeHeader(dataIF, writer);

    csvWriter.writeNext(new String[]{mark});

    // Time is written as the second cell, the position readSwitch reads it back from.
    String[] pumpSwitchArray =
        {data.isSwitchOn() ? "1" : "0", String.valueOf(data.getTime())};
    csvWriter.writeNext(pumpSwitchArray);
    csvWriter.writeNext(getPumpQuantityArray(data));
    csvWriter.writeNext(getPumpPercentArray(data));
  }

  //-----------------------------------------------------------------------------
  private void readSwitch(PumpData data, String[] csv) {
    if ("1".equals(csv[0])) {
      data.setSwitchOn(true);
    } else {
      data.setSwitchOn(false);
    }
    // A one-cell switch row keeps the previous time, and an unparsable time cell sets it to 0.
    if (csv.length > 1) {
      try {
        data.setTime(Integer.parseInt(csv[1]));
      } catch (Exception e) {
        data.setTime(0);
      }
    }
  }

  //---------------------------------------------------------------------------
  private void readQuantity(PumpData data, String[] csv) {
    for (int i = 0; i < data.getQuantityDataCount(); i++) {

      // A row shorter than the quantity count leaves the remaining entries unchanged.
      if (i >= csv.length) {
        return;
      }
      data.setQuantity(i, Integer.valueOf(csv[i]));
    }
  }

  //---------------------------------------------------------------------------
  private void readPercent(PumpData data, String[] csv) {
    // Every percent slot is cleared first, so with a count of 5 and a three-cell row, slots 3 and
    // 4 end up 0 instead of keeping old values.
    for (int i = 0; i < data.getPercentDatas().length; i++) {
      data.setPercent(i, 0);
    }

    for (int i = 0; i < data.getPercentDataCount(); i++) {

      if (i >= csv.length) {
        return;
      }
      data.setPercent(i, Integer.valueOf(csv[i]));
    }
  }

  //-----------------------------------------------------------------------------
  private String[] getPumpQuantityArray(PumpData data) {

    String[] array = new String[data.getQuantityDataCount()];
    for (int i = 0; i < data.getQuantityDataCount(); i++) {
      array[i] = String.valueOf(data.getQuantity(i));
    }

    return array;
  }

  //-----------------------------------------------------------------------------
  private String[] getPumpPercentArray(PumpData data) {

    String[] array = new String[data.getPercentDataCount()];
    for (int i = 0; i < data.getPercentDataCount(); i++) {
      array[i] = String.valueOf(data.getPercent(i));
    }

    return array;
  }

  //---------------------------------------------------------------------------
  private static Pattern switchPattern() {
    // Exactly one character, 0 or 1.
    return Pattern.compile("^([01]{1})$");
  }

  //---------------------------------------------------------------------------
  private static Pattern quentityPattern() {
    // One to four decimal digits, with no sign.
    return Pattern.compile("^([0-9]{1,4})$");
  }

  //---------------------------------------------------------------------------
  private static Pattern percentPattern() {
    // One to three decimal digits.
    return Pattern.compile("^([0-9]{1,3})$");
  }
}
