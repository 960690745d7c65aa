// Stand-in for GeoTools (not served by Maven Central here): the dBASE III (.dbf) part of the shapefile
// reader behind ShapefileDataStore. Values: C trimmed String; N/F Long when the field has no decimals,
// else Double; D java.util.Date (local midnight); L Boolean; blank N/F/D/L give null; other types
// a trimmed String. Deleted records are kept as null so that they stay paired with their shapes.
package org.geotools.data.shapefile;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class DbfReader {

    String[] names;
    List<Object[]> records = new ArrayList<>();

    DbfReader(File file, Charset charset) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        if (data.length < 32) {
            throw new IOException("Not a DBF file: " + file);
        }
        ByteBuffer le = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int count = le.getInt(4);
        int headerLength = le.getShort(8) & 0xffff;
        int recordLength = le.getShort(10) & 0xffff;
        List<String> fieldNames = new ArrayList<>();
        List<Character> types = new ArrayList<>();
        List<Integer> lengths = new ArrayList<>();
        List<Integer> decimals = new ArrayList<>();
        for (int pos = 32; pos + 32 <= headerLength && data[pos] != 0x0D; pos += 32) {
            int nameLength = 0;
            while (nameLength < 11 && data[pos + nameLength] != 0) {
                nameLength++;
            }
            fieldNames.add(new String(data, pos, nameLength, charset).trim());
            types.add((char) data[pos + 11]);
            lengths.add(data[pos + 16] & 0xff);
            decimals.add(data[pos + 17] & 0xff);
        }
        names = fieldNames.toArray(new String[0]);
        for (int r = 0; r < count; r++) {
            int start = headerLength + r * recordLength;
            if (start + recordLength > data.length) {
                throw new IOException("DBF file is cut short: " + file);
            }
            if (data[start] == '*') {
                records.add(null);
                continue;
            }
            Object[] values = new Object[names.length];
            int offset = start + 1;
            for (int f = 0; f < names.length; f++) {
                String text = new String(data, offset, lengths.get(f), charset).trim();
                values[f] = value(types.get(f), text, decimals.get(f));
                offset += lengths.get(f);
            }
            records.add(values);
        }
    }

    static Object value(char type, String text, int decimals) {
        switch (Character.toUpperCase(type)) {
            case 'N':
            case 'F':
                if (text.isEmpty()) {
                    return null;
                }
                try {
                    if (decimals == 0) {
                        // A numeric field without decimals always gives a Long in this stub, even
                        // a narrow one; GeoTools gives an Integer for such a field when it is
                        // under ten characters wide.
                        return Long.parseLong(text);
                    }
                    return Double.parseDouble(text);
                } catch (NumberFormatException ex) {
                    return null; // e.g. "****" written for an overflow
                }
            case 'D':
                if (!text.matches("\\d{8}")) {
                    return null;
                }
                try {
                    LocalDate day = LocalDate.of(Integer.parseInt(text.substring(0, 4)),
                            Integer.parseInt(text.substring(4, 6)), Integer.parseInt(text.substring(6, 8)));
                    return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
                } catch (DateTimeException ex) {
                    return null; // e.g. "00000000"
                }
            case 'L':
                if (text.isEmpty()) {
                    return null;
                }
                switch (Character.toUpperCase(text.charAt(0))) {
                    case 'Y':
                    case 'T':
                        return Boolean.TRUE;
                    case 'N':
                    case 'F':
                        return Boolean.FALSE;
                    default:
                        return null;
                }
            default:
                return text;
        }
    }
}
