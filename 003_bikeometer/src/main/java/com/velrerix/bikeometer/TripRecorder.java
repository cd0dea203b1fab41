/*
 * Records bike rides into per-ride record stores and renders a stored ride as an HTML report. Each
 * ride's store is its file name plus "_trip". Record 1 holds the static header rideRecord. After
 * it come pairs of records: a sample table, which is this object itself and holds 341 triples of
 * integer-plus-hundredths values, and the static markerRecord. A second store, "Trips", keeps the
 * static tripTable in its last record, with running totals for two slots and a "name>file," index
 * text that getTripName, listTrips and the other index methods parse. startTrip or createTrip must
 * run before addSample, saveTrip, checkpoint and the other writers, because they set tripId, which
 * names the store those writers open. exportRide reopens a ride through startTrip and then chains
 * writeSummary, writeSplits and writeLaps into one HTML file.
 */
package com.velrerix.bikeometer;

import com.siemens.mp.io.file.FileConnection;
import com.velrerix.dbms.RecordFormat;
import com.velrerix.dbms.RecordDatabase;
import com.velrerix.dbms.DatabaseException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;

/**
 * Extends RecordFormat so the object itself is the sample table record: fields 0 to 2 are what
 * tripStore reads and writes whenever this is passed to it.
 */
public class TripRecorder extends RecordFormat
{

    /**
     * Sets up the three-field sample layout, then loads the ride totals from the last record of
     * "Trips", first creating that record if the store is empty. elapsedTimes is rebuilt from the
     * stored hours and minutes only, e.g. 1 hour 2 minutes gives 1*3600 + 2*60 = 3720 seconds, so
     * any seconds below a full minute are not restored. A failure is printed, and the store is
     * closed either way.
     */
    public TripRecorder()
    {
        rowSize = 9;
        maxSamples = 250;
        extraSlots = 50;
        fieldCount = 3;
        fields = new Object[fieldCount];
        // fields[0] holds how many values of the table are in use (sampleIndex at save time).
        // fields[1] and fields[2] hold each value split into a short from the (short) cast and a
        // byte from FileUtils.fractionHundredths, which FileUtils.fromIntegerAndHundredths joins
        // back together.
        fields[0] = new short[1];
        fields[1] = new short[1024];
        fields[2] = new byte[1024];
        try
        {
            tripsTable.open("Trips");
            // An empty store gets one record, so that reading the last record below always has a
            // target.
            if (tripsTable.getNumRecords() < 1)
                tripsTable.addRecord(tripTable);
            // The last record is the one the totals are read from, and the one every later write
            // to "Trips" replaces.
            tripsTable.getRecord(tripsTable.getNumRecords(), tripTable);
            elapsedTimes[0] = ((byte[])tripTable.fields[3])[0] * 60 + ((short[])tripTable.fields[2])[0] * 3600;
            elapsedTimes[1] = ((byte[])tripTable.fields[3])[1] * 60 + ((short[])tripTable.fields[2])[1] * 3600;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                tripsTable.close();
            }
            catch(Exception e) { }
        }
        return;
    }

    /**
     * Writes the ride named rideName as an HTML page, plus its pictures and audio, into a work
     * directory, then renames that directory to rideName. Returns 0 on success and 1 whenever
     * CockpitCanvas.isReady() returns true at one of the checks. Returns -2 when the name is not
     * in the index or startTrip fails, and -1 when the directory is missing or any exception
     * occurs. The result is kept in lastResult so the finally block can delete the work directory
     * for every result other than 0 and 1.
     */
    public synchronized byte exportRide(String rideName)
    {
        FileConnection work = null;
        FileConnection htmlFile = null;
        OutputStream htmlOut = null;
        WaypointTable table = BikeOMeter.getConfigStore();
        int splitCount = 0;
        StringBuffer buffer = new StringBuffer();
        // Filled by writeLaps in step with each other: element i of referencedFiles is the device
        // path of a picture or audio file, and element i of targetFiles is its bare file name. The
        // copy loop runs after the HTML is closed.
        Vector referencedFiles = new Vector();
        Vector targetFiles = new Vector();
        int[] splitIds = null;
        String[] splitNames = null;
        float[] splitDistances = null;
        boolean convertToMiles = false;
        try
        {
            String tripName = getTripName(rideName);
            if (tripName == null)
            {
                lastResult =  -2;
                return lastResult;
            } else
            {
                // startTrip loads the ride's header into rideRecord, which writeSummary and
                // writeSplits read. It also resets and reloads the live dispatcher readings and
                // points tripId at this ride, so later addSample or saveTrip calls write to the
                // exported ride.
                if (!startTrip(rideName))
                {
                    lastResult = -2;
                    return lastResult;
                }
                if (CockpitCanvas.isReady())
                {
                    lastResult = 1;
                    return lastResult;
                }
                // A non-zero first byte in settings field 6 selects miles; the same flag is handed
                // to every writer below.
                convertToMiles = ((byte[])BikeOMeter.dataHolder.fields[6])[0] != 0;
                // The report is built under rides/work/ and gets its final name only after
                // everything has been written, so a partly written export is never renamed to
                // rideName.
                work = FileUtils.openOrCreateDirectory("file:///0:/Bike-o-Meter/rides/work/");
                if (work == null)
                {
                    lastResult =  -1;
                    return lastResult;
                }
                buffer.setLength(0);
                buffer.append("file:///0:/Bike-o-Meter/rides/work/").append(rideName).append(".html");
                htmlFile = (FileConnection)Connector.open(buffer.toString());
                // A page left over from an earlier export under the same name is deleted and
                // created again empty.
                if (htmlFile.exists())
                    htmlFile.delete();
                htmlFile.create();
                htmlOut = htmlFile.openOutputStream();
                if (CockpitCanvas.isReady())
                {
                    lastResult = 1;
                    return lastResult;
                }
                // The logo image that the page header links to is unpacked into the same
                // directory, so the page's relative src resolves there.
                FileUtils.extractResource("siemens.gif", "file:///0:/Bike-o-Meter/rides/work/");
                buffer.setLength(0);
                buffer.append("<HTML><BODY><TABLE><TR><TD><A href='http://www.vendor.example/bike-o-meter/'><IMG src='siemens.gif' width='143' height='54' border='0'></A></TD></TR></TABLE><center><TABLE><TR><TD><center><H4><font face='Verdana' color='#000080' size='3'><b>&nbsp;").append(LangStrings.getString(116)).append(" ").append(LangStrings.getString(25)).append("</b></font></H4></center></TD></TR><TR><TD>");
                htmlOut.write(buffer.toString().getBytes("UTF-8"));
                buffer.setLength(0);
                if (CockpitCanvas.isReady())
                {
                    lastResult = 1;
                    return lastResult;
                }
                // Each writer returns 0, 1 or -1 with the same meaning as this method; any
                // non-zero value ends the export and is returned unchanged.
                lastResult = writeSummary(htmlOut, tripName, convertToMiles);
                if(lastResult != 0)
                    return lastResult;
                // The static table name is set to the ride's file name before the marker count and
                // read that follow.
                WaypointTable.tableName = tripName;
                splitCount = table.countRecords(BikeOMeter.tourStorage);
                // The three arrays are filled in parallel by readAll with the id, distance and
                // name of each marker. writeSplits consumes the names and distances, and writeLaps
                // the ids.
                splitIds = new int[splitCount];
                splitNames = new String[splitCount];
                splitDistances = new float[splitCount];
                table.readAll(BikeOMeter.tourStorage, splitIds, splitDistances, splitNames);
                if (CockpitCanvas.isReady())
                {
                    lastResult = 1;
                    return lastResult;
                }
                // km to miles
                if(convertToMiles)
                    for(int i = 0; i < splitCount; i++)
                        splitDistances[i] = FileUtils.roundToDecimals(splitDistances[i] * 0.6213712F, 2);

                // The marker distances arrive here already converted, so writeSplits compares them
                // against split distances converted the same way; e.g. a marker at 10 km is passed
                // as 6.21 when miles are chosen.
                lastResult = writeSplits(htmlOut, splitNames, splitDistances, convertToMiles);
                if(lastResult != 0)
                    return lastResult;
                // writeLaps appends to referencedFiles and targetFiles as it emits each picture or
                // audio link; the copy loop below pairs element i of one with element i of the
                // other.
                lastResult = writeLaps(htmlOut, splitIds, referencedFiles, targetFiles, convertToMiles);
                if(lastResult != 0)
                    return lastResult;
                buffer.append("</TABLE></BODY></HTML>");
                htmlOut.write(buffer.toString().getBytes("UTF-8"));
                // Closing here leaves the finally block nothing to close on success, since it only
                // acts while htmlFile is still open.
                htmlOut.close();
                htmlFile.close();
                int copyCount = targetFiles.size();
                for(int i = 0; i < copyCount; i++)
                {
                    buffer.setLength(0);
                    buffer.append("file:///0:").append((String)referencedFiles.elementAt(i));
                    String source = buffer.toString();
                    buffer.setLength(0);
                    buffer.append("file:///0:/Bike-o-Meter/rides/work/").append((String)targetFiles.elementAt(i));
                    FileUtils.copyFile(source, buffer.toString(), true);
                    if (CockpitCanvas.isReady())
                    {
                        lastResult = 1;
                        return lastResult;
                    }
                }

                // Only after the page and every listed file have been written is the work
                // directory renamed to the ride name and made visible.
                work.rename(rideName);
                work.setHidden(false);
                // A cancel request that arrives after the rename still reports 1; the finally
                // block does not delete on 0 or 1, so the renamed directory stays.
                if (!CockpitCanvas.isReady())
                {
                    lastResult = 0;
                    return lastResult;
                } else
                {
                    lastResult = 1;

                    return lastResult;

                }
            }
        }
        catch(Exception e)
        {
            // Any exception, including an I/O failure while writing, maps to -1, which makes the
            // finally block delete the work directory.
            lastResult =  -1;
            return lastResult;
        }
        finally {
            // The page is closed here only if an early return or exception left it open.
            if((htmlFile != null && htmlFile.isOpen()))
            {
                if(htmlOut != null)
                    try {
                        htmlOut.close();
                   } catch (IOException e) { }

                try {
                    htmlFile.close();
                } catch (IOException e) { }
            }
            // Results 0 and 1 keep the directory, and any other result removes it if it was
            // opened, so a cancelled export leaves its partial work directory in place.
            if(lastResult != 1 && lastResult != 0) {
                if(work != null)
                   FileUtils.deleteEntry(work);
            }

            if(work != null)
                try {
                    work.close();
                } catch (IOException e) { }
        }
    }


    /**
     * Builds the ride summary table from rideRecord in one buffer and writes it to out only at the
     * end, so a cancel (1) or an exception (-1) writes nothing from this part. Returns 0 after
     * writing. It reads date fields 1 to 6, distance 16/17, duration 13 to 15, speeds 18/19 and
     * 20/21, the slot byte 22, the interval 29 and the notes 23. loadMarkers reloads rideRecord
     * partway through.
     */
    private synchronized byte writeSummary(OutputStream out, String tripName, boolean convertToMiles)
    {
        Calendar cal = Calendar.getInstance();
        float distance = 0.0F;
        StringBuffer buffer = new StringBuffer();
        int index = -1;
        try
        {
            buffer.append("<TABLE width='634'><TR><TD width='267'><TABLE><TR><TD bgcolor='#F4F4F4'><b><font face='Verdana' size='2' color='#666666'>").append(LangStrings.getString(25)).append(" ").append(LangStrings.getString(76)).append("&nbsp;</font></b></TD><TD bgcolor='#F4F4F4'>:</TD><TD bgcolor='#F4F4F4'><font face='Verdana' size='2'>").append(TripRecorder.rideRecord.fields[0]).append("</font></TD></TR>");
            if (CockpitCanvas.isReady())
                return 1;
            // The month is zero-based.
            cal.set(Calendar.DAY_OF_MONTH, ((byte[])TripRecorder.rideRecord.fields[1])[0]);
            // MONTH is given the stored value directly, because createTrip stores Calendar.MONTH
            // unchanged.
            cal.set(Calendar.MONTH, ((byte[])TripRecorder.rideRecord.fields[2])[0]);
            cal.set(Calendar.YEAR, ((short[])TripRecorder.rideRecord.fields[3])[0]);
            cal.set(Calendar.HOUR_OF_DAY, ((byte[])TripRecorder.rideRecord.fields[4])[0]);
            cal.set(Calendar.MINUTE, ((byte[])TripRecorder.rideRecord.fields[5])[0]);
            cal.set(Calendar.SECOND, ((byte[])TripRecorder.rideRecord.fields[6])[0]);
            buffer.append("<TR><TD bgcolor='#F4F4F4'><b><font face='Verdana' size='2' color='#666666'>").append(LangStrings.getString(138)).append("&nbsp;</font></b></TD><TD bgcolor='#F4F4F4'>:</TD><TD bgcolor='#F4F4F4'><font face='Verdana' size='2'>");
            // Cuts the 9 characters from "GMT" onwards (e.g. "GMT+01:00") out of Date.toString();
            // a zone written otherwise (e.g. "UTC") is left in.
            StringBuffer sbDate = new StringBuffer(cal.getTime().toString());
            index = sbDate.toString().indexOf("GMT");
            if (index != -1)
                sbDate.delete(index, index + 9);
            buffer.append(sbDate.toString()).append("</font></TD></TR>");
            if (CockpitCanvas.isReady())
                return 1;

            buffer.append("<TR><TD bgcolor='#F4F4F4'><b><font face='Verdana' size='2' color='#666666'>").append(LangStrings.getString(63)).append("&nbsp;</font></b></TD><TD bgcolor='#F4F4F4'>:</TD><TD bgcolor='#F4F4F4'><font face='Verdana' size='2'>");
            // Distance is stored as a short part plus a hundredths byte and joined again here.
            // With miles it is multiplied by 0.6213712, e.g. a joined 12.34 km becomes 7.6677
            // before FileUtils.truncate.
            distance = FileUtils.fromIntegerAndHundredths(((short[])TripRecorder.rideRecord.fields[16])[0], ((byte[])TripRecorder.rideRecord.fields[17])[0]);
            if(convertToMiles)
                buffer.append(FileUtils.truncate(distance * 0.6213712F)).append(" ").append(LangStrings.getString(238)).append("</font></TD></TR>");
            else
                buffer.append(distance).append(" ").append(LangStrings.getString(237)).append("</font></TD></TR>");

            if (CockpitCanvas.isReady())
                return 1;

            buffer.append("<TR><TD bgcolor='#F4F4F4'><b><font face='Verdana' size='2' color='#666666'>").append(LangStrings.getString(64)).append("&nbsp;</font></b></TD><TD bgcolor='#F4F4F4'>:</TD><TD bgcolor='#F4F4F4'><font face='Verdana' size='2'>");
            // Duration is printed from its stored parts without zero padding, so 1 hour, 2 minutes
            // and 5 seconds print as 1:2:5.
            buffer.append(((short[])TripRecorder.rideRecord.fields[13])[0]).append(':').append(((byte[])TripRecorder.rideRecord.fields[14])[0]).append(':').append(((byte[])TripRecorder.rideRecord.fields[15])[0]).append(" [").append("hhh:mm:ss").append("]</font></TD></TR>");

            if (CockpitCanvas.isReady())
                return 1;

            buffer.append("<TR><TD bgcolor='#F4F4F4'><b><font face='Verdana' size='2' color='#666666'>").append(LangStrings.getString(236)).append("&nbsp;</font></b></TD><TD bgcolor='#F4F4F4'>:</TD><TD bgcolor='#F4F4F4'><font face='Verdana' size='2'>");
            distance = FileUtils.fromIntegerAndHundredths(((short[])TripRecorder.rideRecord.fields[18])[0], ((byte[])TripRecorder.rideRecord.fields[19])[0]);
            if(convertToMiles)
                buffer.append(FileUtils.truncate(distance * 0.6213712F)).append(" mph</font></TD></TR>");
            else
                buffer.append(distance).append(" km/h</font></TD></TR>");

            if (CockpitCanvas.isReady())
                return 1;

            buffer.append("<TR><TD bgcolor='#F4F4F4'><b><font face='Verdana' size='2' color='#666666'>").append(LangStrings.getString(235)).append("&nbsp;</font></b></TD><TD bgcolor='#F4F4F4'>:</TD><TD bgcolor='#F4F4F4'><font face='Verdana' size='2'>");
            distance = FileUtils.fromIntegerAndHundredths(((short[])TripRecorder.rideRecord.fields[20])[0], ((byte[])TripRecorder.rideRecord.fields[21])[0]);
            if(convertToMiles)
                buffer.append(FileUtils.truncate(distance * 0.6213712F)).append(" mph</font></TD></TR>");
            else
                buffer.append(distance).append(" km/h</font></TD></TR>");

            if (CockpitCanvas.isReady())
                return 1;
            buffer.append("</TABLE></TD><TD valign='top' width='353'><TABLE width='350' height='100'>");
            buffer.append("<TR><TD bgcolor='#F4F4F4' valign='top' width='109' height='18'><font face='Verdana' size='2' color='#666666'><b>").append(LangStrings.getString(66)).append("&nbsp;</b></font></TD><TD bgcolor='#F4F4F4' width='10' height='18'>:</TD><TD bgcolor='#F4F4F4' width='215' height='18'><font face='Verdana' size='2'>");
            // The ride's slot byte chooses the label: 0 takes settings field 16, any other value
            // takes field 17.
            if(((byte[])TripRecorder.rideRecord.fields[22])[0] == 0)
                buffer.append(BikeOMeter.dataHolder.fields[16]).append("</font></TD></TR>");
            else
                buffer.append(BikeOMeter.dataHolder.fields[17]).append("</font></TD></TR>");

            if (CockpitCanvas.isReady())
                return 1;
            buffer.append("<TR><TD bgcolor='#F4F4F4' valign='top' width='109' height='18'><font face='Verdana' size='2' color='#666666'><b>").append(LangStrings.getString(127)).append("&nbsp;</b></font></TD><TD bgcolor='#F4F4F4' width='10' height='18'>:</TD><TD bgcolor='#F4F4F4' width='215' height='18'><font face='Verdana' size='2'>");
            buffer.append(((short[])TripRecorder.rideRecord.fields[29])[0]).append(" [").append(LangStrings.getString(128)).append("]").append("</font></TD></TR>");
            if (CockpitCanvas.isReady())
                return 1;

            // loadMarkers reads record 1 of the same ride store back into the static rideRecord,
            // so the notes read below come from that fresh copy. A null or empty result leaves the
            // marker row out.
            String[] markers = loadMarkers(tripName);
            if(markers != null && markers.length > 0)
            {
                buffer.append("<TR><TD bgcolor='#F4F4F4' valign='top' width='109' height='18'><font face='Verdana' size='2' color='#666666'><b>").append(LangStrings.getString(186)).append("&nbsp;</b></font></TD><TD bgcolor='#F4F4F4' width='10' height='18'>:</TD><TD bgcolor='#F4F4F4' width='215' height='18'><font face='Verdana' size='2'>");
                // Each name is followed by ", ", and the setLength below removes only the final
                // space.
                for(int i = 0; i < markers.length; i++)
                    buffer.append(markers[i]).append(", ");
                buffer.setLength(buffer.length() - 1);
                buffer.append("</font></TD></TR>");
            }
            buffer.append("<TR><TD bgcolor='#F4F4F4' valign='top' width='109' height='18'><font face='Verdana' size='2' color='#666666'><b>").append(LangStrings.getString(95)).append("&nbsp;</b></font></TD><TD bgcolor='#F4F4F4' width='10' height='18'>:</TD><TD bgcolor='#F4F4F4' width='215' height='18'><font face='Verdana' size='2'>");
            String notes = ((StringBuffer)TripRecorder.rideRecord.fields[23]).toString();
            // createTrip stores the text "null" when there are no notes, so that text is treated
            // as empty.
            if(!notes.equals("null"))
                buffer.append(notes);
            buffer.append("</font></TD></TR>");
            buffer.append("</TABLE><p>&nbsp;</TD></TR></TABLE></TD></TR>");
            if (CockpitCanvas.isReady())
                return 1;
            out.write(buffer.toString().getBytes("UTF-8"));
            return 0;
        }
        catch(Exception e)
        {
            return  -1;
        }
    }


    /**
     * Writes one table row per recorded sample, then a totals row. Samples are read as triples
     * through readSamples. For each row the second value is turned into a distance for the elapsed
     * split time, and markers whose distance lies below it are listed as links. Rows are written
     * to out as they are built, so a cancel or exception partway through leaves the earlier rows
     * in the file. Returns 0, 1 on cancel, or -1 on an exception.
     */
    private synchronized byte writeSplits(OutputStream out, String[] splitNames, float[] splitDistances, boolean convertToMiles)
    {
        StringBuffer buffer = new StringBuffer();
        float speedCount = 0.0F;
        float sum = 0.0F;
        float totalTime = 0.0F;
        float speedAvg = 0.0F;
        byte index = 0;
        byte i = 0;
        int splitCount = 0;
        try
        {
            // The calendar starts at midnight of the current day, so adding whole intervals gives
            // a clock reading of the elapsed time; e.g. interval 5 gives 0:5:0, then 0:10:0.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            Date dateTemp = cal.getTime();
            long time = dateTemp.getTime();
            if (CockpitCanvas.isReady())
                return 1;
            short splitInterval = ((short[])TripRecorder.rideRecord.fields[29])[0];
            // splitCount is the ride's sample count from header field 27, and the buffer holds
            // three floats per sample.
            splitCount = ((int[])TripRecorder.rideRecord.fields[27])[0];
            float splitValues[] = new float[splitCount * 3];
            // readSamples loads the tables it needs into this object's own fields, replacing the
            // in-memory table that addSample writes to.
            readSamples(splitValues, 0, splitCount);
            if (CockpitCanvas.isReady())
                return 1;
            int markerSize = splitNames.length;
            buffer.append("<TR><TD><TABLE width='634' border='0'><TR><TD width='79' align='center' bgcolor='#D9E7FF'><font color='#333333' size='2' face='Verdana'>").append(LangStrings.getString(64)).append("</font></TD>");
            if(convertToMiles)
                buffer.append("<TD width='159' align='center' bgcolor='#D9E7FF'><font color='#333333' size='2' face='Verdana'>").append(LangStrings.getString(87)).append(" [").append(LangStrings.getString(238)).append("]</font></TD><TD width='130' align='center' bgcolor='#D9E7FF'><font color='#333333' size='2' face='Verdana'>").append(LangStrings.getString(235)).append(" [mph]</font></TD><TD width='130' align='center' bgcolor='#D9E7FF'><font color='#333333' size='2' face='Verdana'>").append(LangStrings.getString(236)).append(" [mph]</font></TD>");
            else
                buffer.append("<TD width='159' align='center' bgcolor='#D9E7FF'><font color='#333333' size='2' face='Verdana'>").append(LangStrings.getString(87)).append(" [").append(LangStrings.getString(237)).append("]</font></TD><TD width='130' align='center' bgcolor='#D9E7FF'><font color='#333333' size='2' face='Verdana'>").append(LangStrings.getString(235)).append(" [km/h]</font></TD><TD width='130' align='center' bgcolor='#D9E7FF'><font color='#333333' size='2' face='Verdana'>").append(LangStrings.getString(236)).append(" [km/h]</font></TD>");
            buffer.append("<TD width='105' align='center' bgcolor='#D9E7FF'><font color='#333333' size='2' face='Verdana'>Markers</font></TD></TR>");
            if (CockpitCanvas.isReady())
                return 1;

            int iter  = 0;
            for(int i1 = 0; i1 < splitCount; i1++)
            {
                speedCount = splitValues[iter];
                speedAvg = splitValues[iter + 1];
                sum = splitValues[iter + 2];
                if(convertToMiles)
                {
                    speedCount = speedCount * 0.6213712F;
                    speedAvg = speedAvg * 0.6213712F;
                    sum = sum * 0.6213712F;
                }
                // Multiplies the second value by the elapsed hours, interval*(i1+1) minutes over
                // 60. Example: interval 5 and i1 = 1 give 10 minutes, so a value of 20 becomes 20
                // / (60/10) = 3.33, shown under the distance column.
                totalTime = speedAvg / (60F / (float)(splitInterval * (i1 + 1)));
                // splitInterval is in minutes; multiplying by 60*1000 gives milliseconds for the
                // clock column.
                time += splitInterval * 60 * 1000;
                dateTemp.setTime(time);
                cal.setTime(dateTemp);

                if (CockpitCanvas.isReady())
                    return 1;
                buffer.append("<TR><TD bgcolor='#EEEAE1'><font face='Verdana' size='2'>").append(cal.get(Calendar.HOUR_OF_DAY)).append(":").append(cal.get(Calendar.MINUTE)).append(":").append(cal.get(Calendar.SECOND)).append("</font></TD>");
                buffer.append("<TD bgcolor='#EEEAE1'><font face='Verdana' size='2'>").append(FileUtils.truncate(totalTime)).append("</font></TD>");
                buffer.append("<TD bgcolor='#EEEAE1'><font face='Verdana' size='2'>");
                buffer.append(FileUtils.truncate(speedCount)).append("</font></TD>");
                buffer.append("<TD bgcolor='#EEEAE1'><font face='Verdana' size='2'>");
                buffer.append(FileUtils.truncate(sum)).append("</font></TD>");
                // markers reached within this split
                while(index < markerSize && splitDistances[index] < totalTime)
                    index++;

                buffer.append("<TD bgcolor='#EEEAE1'><font face='Verdana' size='2'>");
                // index only grows, so each marker is printed once. It appears in the first row
                // whose derived distance exceeds it and every marker before it, while i trails
                // index and catches up here. Markers still left after the last row go into the
                // totals row.
                while(index > i )
                    buffer.append("<A href='#").append(splitNames[i]).append("'>").append(splitNames[i++]).append("</A><BR>");
                buffer.append("</font></TD></TR>");
                out.write(buffer.toString().getBytes("UTF-8"));
                buffer.setLength(0);
                iter += 3;
            }
            // The totals row takes its duration from the header, and its three values from the
            // live dispatcher readings and windowMaxSpeed. During an export these are the values
            // startTrip has just restored from the header and the last table.
            buffer.append("<TR><TD bgcolor='#EEEAE1'><font face='Verdana' size='2'>").append(((short[])TripRecorder.rideRecord.fields[13])[0]).append(":").append(((byte[])TripRecorder.rideRecord.fields[14])[0]).append(":").append(((byte[])TripRecorder.rideRecord.fields[15])[0]).append(" * </font></TD>");

            speedCount = BikeOMeter.dispatcher.readings[3];
            speedAvg = BikeOMeter.dispatcher.readings[4];
            sum = BikeOMeter.dispatcher.windowMaxSpeed;
            if(convertToMiles)
            {
                // Converted totals are truncated; unconverted ones are printed at full float
                // precision.
                speedCount = FileUtils.truncate(speedCount * 0.6213712F);
                speedAvg = FileUtils.truncate(speedAvg * 0.6213712F);
                sum = FileUtils.truncate(sum * 0.6213712F);
            }
            if (CockpitCanvas.isReady())
                return 1;
            buffer.append("<TD bgcolor='#EEEAE1'><font face='Verdana' size='2'>");
            buffer.append(speedCount).append("</font></TD>");
            buffer.append("<TD bgcolor='#EEEAE1'><font face='Verdana' size='2'>");
            buffer.append(speedAvg).append("</font></TD>");
            buffer.append("<TD bgcolor='#EEEAE1'><font face='Verdana' size='2'>");
            buffer.append(sum).append("</font></TD>");
            buffer.append("<TD bgcolor='#EEEAE1'><font face='Verdana' size='2'>");
            while(index < markerSize)
                buffer.append("<A href='#").append(splitNames[index]).append("'>").append(splitNames[index++]).append("</A><BR>");
            buffer.append("</font></TD></TR>");
            buffer.append("</TABLE></TD></TR><TR><TD><BR></TD></TR>");
            if (CockpitCanvas.isReady())
                return 1;
            out.write(buffer.toString().getBytes("UTF-8"));
            return 0;
        }
        catch(Exception e)
        {
            return  -1;
        }
    }

    /**
     * Writes one block per marker id: its name, a non-zero time, distance, altitude, three choice
     * fields looked up in fixed label arrays, an optional note, and optional picture and audio
     * links. A picture path (field 10) or audio path (field 11) that contains '/' is cut to its
     * file name for the link and queued in referencedFiles and targetFiles for copying. Each
     * marker's HTML is written before the next marker is loaded. Returns 0, 1 on cancel, or -1 on
     * an exception.
     */
    private byte writeLaps(OutputStream out, int[] splitIds, Vector referencedFiles, Vector targetFiles, boolean convertToMiles)
    {
        WaypointTable table = BikeOMeter.getConfigStore();
        String image = null;
        StringBuffer buffer = new StringBuffer();
        int offset = -1;
        float feet = 0.0F;
        int waypCount = splitIds.length;
        // The three arrays map stored byte codes to labels: field 8 indexes slope (7 entries),
        // field 12 indexes slopes (4 entries), and field 13 indexes type (3 entries).
        String slopes[] = {
            LangStrings.getString(164), LangStrings.getString(165), LangStrings.getString(166), LangStrings.getString(179)
        };
        String slope[] = {
            LangStrings.getString(187), LangStrings.getString(189), LangStrings.getString(172), "-45&#176; " + LangStrings.getString(172), "-45&#176; " + LangStrings.getString(171), LangStrings.getString(171), LangStrings.getString(188)
        };
        String type[] = {
            LangStrings.getString(173), LangStrings.getString(175), LangStrings.getString(174)
        };
        try
        {
            buffer.setLength(0);
            buffer.append("<TR><TD bgcolor='#D9E7FF' colspan='5'><b><font face='Verdana' color='#000080' size='3'>").append(LangStrings.getString(25)).append(" ").append(LangStrings.getString(207)).append("</font></b></TD></TR>").append("<TR><TABLE border='1' cellspacing='1' width='634' bordercolor='#FFFFFF'>");
            for(int x = 0; x < waypCount; x++)
            {
                if (CockpitCanvas.isReady())
                    return 1;
                table.loadRecord(BikeOMeter.tourStorage, splitIds[x]);
                buffer.append("<TR><TD colspan='4' bgcolor='#EEEAE1'><A name='#").append(table.fields[0]).append("'><b><font face='Verdana' size='2' color='#800000'>").append(table.fields[0]).append("</font></b></A></TD></TR>");
                // The time row appears only when the hours, minutes or seconds part is non-zero.
                if(((short[])table.fields[4])[0] != 0 || ((byte[])table.fields[5])[0] != 0 || ((byte[])table.fields[6])[0] != 0)
                    buffer.append("<TR><TD bgcolor='#F4F4F4'><font face='Verdana' size='2' color='#666666'><b>").append(LangStrings.getString(68)).append("</b></font></TD><TD bgcolor='#F4F4F4' valign='top'><p align='center'>:</TD><TD bgcolor='#F4F4F4'><font face='Verdana' size='2'>").append(((short[])table.fields[4])[0]).append(':').append(((byte[])table.fields[5])[0]).append(':').append(((byte[])table.fields[6])[0]).append(" (hhh:mm:ss)").append("</font></TD>");
                if (CockpitCanvas.isReady())
                    return 1;
                image = table.fields[10].toString();
                offset = -1;
                // An empty path and the text "null" both mean no picture. A path without '/' is
                // also skipped and leaves offset at -1, so the file-name row further down is left
                // out too.
                if(image.length() > 0 && !image.equals("null"))
                {
                    offset = image.lastIndexOf('/');
                    if(offset != -1)
                    {
                        image = image.substring(offset + 1);
                        referencedFiles.addElement(table.fields[10].toString());
                        targetFiles.addElement(image);
                        buffer.append("<TD rowspan='5'> <p align='center'><A href='").append(image).append("'> <img border='0' src='").append(image).append("' width='127' height='107'></A></TD></TR>");
                    }
                }
                buffer.append("<TR><TD bgcolor='#F4F4F4'><font face='Verdana' size='2' color='#666666'><b>").append(LangStrings.getString(87)).append("</b></font></TD><TD bgcolor='#F4F4F4' valign='top'><p align='center'>:</TD><TD bgcolor='#F4F4F4'><font face='Verdana' size='2'>");
                // Distance uses the same short-plus-hundredths form as the header; with miles,
                // e.g. 5.00 km becomes 3.106856 before FileUtils.truncate.
                feet = FileUtils.fromIntegerAndHundredths(((short[])table.fields[1])[0], ((byte[])table.fields[2])[0]);
                if(convertToMiles)
                    buffer.append(FileUtils.truncate(feet * 0.6213712F)).append(" miles").append("</font></TD></TR>");
                else
                    buffer.append(feet).append(" km").append("</font></TD></TR>");
                // Altitude is stored in metres as a short; with miles it is multiplied by 3.28084
                // and rounded, so 100 m prints as 328 ft.
                buffer.append("<TR>").append("<TD bgcolor='#F4F4F4'><font face='Verdana' size='2' color='#666666'><b>").append(LangStrings.getString(176)).append("</b></font></TD><TD bgcolor='#F4F4F4' valign='top'><p align='center'>:</TD><TD bgcolor='#F4F4F4'><font face='Verdana' size='2'>");
                // metres to feet
                if(convertToMiles)
                    buffer.append((short)FileUtils.roundToDecimals(((short[])table.fields[7])[0] * 3.28084F, 0)).append(" ft.").append("</font></TD></TR>");
                else
                    buffer.append((short)FileUtils.roundToDecimals(((short[])table.fields[7])[0], 0)).append(" m.").append("</font></TD></TR>");

                if (CockpitCanvas.isReady())
                    return 1;
                // A stored code outside 0..6 for field 8, 0..3 for field 12 or 0..2 for field 13
                // throws ArrayIndexOutOfBoundsException, which is caught below and returns -1.
                buffer.append("<TR>").append("<TD bgcolor='#F4F4F4'><font face='Verdana' size='2' color='#666666'><b>").append(LangStrings.getString(168)).append("</b></font></TD><TD bgcolor='#F4F4F4' valign='top'><p align='center'>:</TD><TD bgcolor='#F4F4F4'><font face='Verdana' size='2'>").append(slope[((byte[])table.fields[8])[0]]).append("</font></TD></TR>").append("<TR>").append("<TD bgcolor='#F4F4F4'><font face='Verdana' size='2' color='#666666'><b>").append(LangStrings.getString(162)).append("</b></font></TD><TD bgcolor='#F4F4F4' valign='top'><p align='center'>:</TD><TD bgcolor='#F4F4F4'><font face='Verdana' size='2'>").append(slopes[((byte[])table.fields[12])[0]]).append("</font></TD></TR>").append("<TR>").append("<TD bgcolor='#F4F4F4'><font face='Verdana' size='2' color='#666666'><b>").append(LangStrings.getString(170)).append("</b></font></TD><TD bgcolor='#F4F4F4' valign='top'><p align='center'>:</TD><TD bgcolor='#F4F4F4'><font face='Verdana' size='2'>").append(type[((byte[])table.fields[13])[0]]).append("</font></TD></TR>");
                String opt = table.fields[9].toString();
                if(!opt.toString().equals("null"))
                    buffer.append("<TR><TD bgcolor='#F4F4F4'><font face='Verdana' size='2' color='#666666'><b>").append(LangStrings.getString(137)).append("</b></font></TD><TD bgcolor='#F4F4F4' valign='top'><p align='center'>:</TD><TD bgcolor='#F4F4F4'><font face='Verdana' size='2'>").append(table.fields[9]).append("</font></TD></TR>");
                if (CockpitCanvas.isReady())
                    return 1;
                if(offset != -1)
                    buffer.append("<TR><TD bgcolor='#F4F4F4'><font face='Verdana' size='2' color='#666666'><b>").append(LangStrings.getString(196)).append("</b></font></TD><TD bgcolor='#F4F4F4' valign='top'><p align='center'>:</TD><TD bgcolor='#F4F4F4'><font face='Verdana' size='2'>").append(image).append("</font></TD></TR>");
                // The audio path is handled like the picture: its file name becomes the link text
                // and target, and the full path is queued for copying.
                image = table.fields[11].toString();
                offset = -1;
                if(image.length() > 0 && !image.equals("null"))
                {
                    offset = image.lastIndexOf('/');
                    if(offset != -1)
                    {
                        image = image.substring(offset + 1);
                        referencedFiles.addElement(table.fields[11].toString());
                        targetFiles.addElement(image);
                        buffer.append("<TR><TD bgcolor='#F4F4F4'><font face='Verdana' size='2' color='#666666'><b>Audio</b></font></TD><TD bgcolor='#F4F4F4' valign='top'><p align='center'>:</TD><TD bgcolor='#F4F4F4'><font face='Verdana' size='2'><A href='").append(image).append("'>").append(image).append("</A></font></TD></TR>");
                    }
                }
                out.write(buffer.toString().getBytes("UTF-8"));
                buffer.setLength(0);
            }
            buffer.append("</TD></TR>");
            if (CockpitCanvas.isReady())
                return 1;
            out.write(buffer.toString().getBytes("UTF-8"));
            return 0;
        }
        catch(Exception e)
        {
            return  -1;
        }
    }

    /**
     * Appends one triple (distance, time, speed) at sampleIndex, each value stored as a short part
     * and a hundredths byte, and puts markerType at sampleIndex/3 in markerRecord. It then saves
     * through saveTrip and returns that status. A zero distance is rejected with -1 and nothing is
     * stored. For the first triple of a table, the distance slot is given the time value instead.
     */
    public synchronized int addSample(float distance, float time, float speed, short markerType)
    {
        boolean wrapped = false;

        if(distance == 0.0F)
            return -1;
        if(sampleIndex == 0)
            distance = time;
        // A table holds 341 triples in values 0..1022. When it is full, writing restarts at 0, and
        // wrapped makes saveTrip append a new table and marker pair rather than overwrite the
        // current one. Example: after the triple at 1020..1022, sampleIndex is 1023, and the next
        // call wraps.
        if(sampleIndex >= 1023)
        {
            wrapped = true;
            sampleIndex = 0;
        }
        ((short[])markerRecord.fields[0])[sampleIndex / 3] = markerType;
        ((short[])fields[1])[sampleIndex] = (short)distance;
        ((byte[])fields[2])[sampleIndex] = FileUtils.fractionHundredths(distance);
        sampleIndex++;
        ((short[])fields[1])[sampleIndex] = (short)time;
        ((byte[])fields[2])[sampleIndex] = FileUtils.fractionHundredths(time);
        sampleIndex++;
        ((short[])fields[1])[sampleIndex] = (short)speed;
        ((byte[])fields[2])[sampleIndex] = FileUtils.fractionHundredths(speed);
        sampleIndex++;
        // 999 marks a pause entry, which is not counted as a sample
        if(time != 999F)
        {
            int splitCount = ((int[])rideRecord.fields[27])[0];
            ((int[])rideRecord.fields[27])[0] = ++splitCount;
        }
        // Every sample rewrites the header and the current table, so the store reflects each call
        // as soon as it returns 0.
        return saveTrip(wrapped);
    }

    /**
     * Fills values with up to sampleCount triples, starting at sample startIndex, and returns how
     * many complete triples were read. Tables sit at even record ids 2, 4, 6 and so on, with 341
     * triples each, so sample s is in record 2*(s/341)+2 at triple s%341; e.g. s = 700 is in
     * record 6 at triple 18, values 54..56. Errors are printed, and the count read so far is
     * returned.
     */
    public synchronized int readSamples(float values[], int startIndex, int sampleCount)
    {
        int tableSize = 341;
        int result = 0;
        try
        {
            // currentTableId is the even record id now in fields, and its first sample is
            // 341*(id/2 - 1), e.g. id 4 starts at sample 341.
            int firstSample = tableSize * ((currentTableId / 2) - 1);
            if(startIndex < firstSample || startIndex > firstSample + tableSize)
            {
                int tableId = 2 * (startIndex / tableSize);
                tableId += 2;
                try
                {
                    tripStore.open((new StringBuffer()).append(tripId).append("_trip").toString());
                    tripStore.getRecord(tableId, this);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    tripStore.close();
                }
                currentTableId = tableId;
            }

            int tableIndex = startIndex % tableSize;
            int totalSamples = getSampleCount();
            result = 0;
            int readIndex = 3 * tableIndex;
            int valuesCount = 0;
            // Stops after sampleCount triples or at the ride's sample count from header field 27,
            // whichever comes first.
            while(result < sampleCount && result + startIndex < totalSamples)
            {
                // Reaching the end of a table's 1023 values loads the next table, two record ids
                // further on, past its marker record.
                if(readIndex >= 1023)
                {
                    try
                    {
                        tripStore.open((new StringBuffer()).append(tripId).append("_trip").toString());
                        tripStore.getRecord(2 + currentTableId, this);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        tripStore.close();
                    }
                    currentTableId += 2;
                    readIndex = 0;
                }
                values[valuesCount] = FileUtils.fromIntegerAndHundredths(((short[])fields[1])[readIndex], ((byte[])fields[2])[readIndex++]);
                valuesCount++;
                // result counts triples, so it rises once for every three values.
                if(valuesCount % 3 == 0)
                    result++;
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Count of samples in header field 27, as kept by addSample (pause entries excluded) and reset
     * to 0 by createTrip.
     */
    public synchronized int getSampleCount()
    {
        return ((int[])rideRecord.fields[27])[0];
    }

    /**
     * Saves the current table in place, resets the write position and starts a new ride through
     * createTrip, whose status is returned; createTrip deletes the finished ride first if it has
     * zero distance.
     */
    public synchronized int finish()
    {
        saveTrip(false);
        sampleIndex = 0;
        return createTrip();
    }

    /**
     * Removes the trip from the index, clears it as the current trip if it is one, and deletes its
     * "_trip" and "_marker" stores. Returns 0, or -1 on an exception.
     */
    public synchronized byte deleteTrip(String tripName)
    {
        String key = null;
        StringBuffer buffer = new StringBuffer();
        try
        {
            buffer.delete(0, buffer.length());
            // The ride's file name from the index names both stores; the lookup comes before
            // removeFromIndex, since getTripName reads the index.
            buffer.append(getTripName(tripName));
            key = (new StringBuffer()).append(buffer.toString()).append("_marker").toString();
            buffer.append("_trip");
            removeFromIndex(tripName);

            try
            {
                // If the deleted ride is the current ride in settings field 14, that field is set
                // to the text "null", the same value deleteTrips writes.
                if(((StringBuffer)BikeOMeter.dataHolder.fields[14]).toString().equals(tripName))
                {
                    ((StringBuffer)BikeOMeter.dataHolder.fields[14]).delete(0, ((StringBuffer)BikeOMeter.dataHolder.fields[14]).length());
                    ((StringBuffer)BikeOMeter.dataHolder.fields[14]).append("null");
                    BikeOMeter.dataHolder.saveSettings(BikeOMeter.rideStorage);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            // All handles on the ride's stores are released before the deletes below.
            try { tripStore.close(); } catch(Exception e) { }
            try { BikeOMeter.rideStorage.close(); } catch(Exception e) { }
            try { BikeOMeter.tourStorage.close(); } catch(Exception e) { }
            // the current ride's "_marker" store is held open by WaypointTable while it is recorded
            WaypointTable.closeDatabase();
            // A failure deleting the "_trip" store goes to the outer handler and returns -1, with
            // the index entry already removed.
            tripStore.deleteDatabase(buffer.toString());
            // a ride without markers has no "_marker" store
            try { tripStore.deleteDatabase(key); } catch(Exception e) { }
            return 0;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return -1;
        }
    }


    /**
     * Builds "RD" + two-digit day + two-digit month + four-digit year + "_" + a per-day counter;
     * e.g. day 5 of the third month gives "RD0503", then the year, then "_1" for the day's first
     * ride. The counter and the date it belongs to live in settings fields 23 to 26 and are saved
     * on each call. A failed save is ignored.
     */
    public static synchronized String generateTripName()
    {
        StringBuffer buffer = new StringBuffer();
        Calendar c = Calendar.getInstance();
        byte index = 1;
        buffer.append("RD");
        if(c.get(Calendar.DAY_OF_MONTH) > 9)
            buffer.append(c.get(Calendar.DAY_OF_MONTH));
        else
            buffer.append("0").append(c.get(Calendar.DAY_OF_MONTH));
        // MONTH is zero-based, so 9 to 11 print as 10 to 12 without padding, and 0 to 8 print as
        // 01 to 09.
        if(c.get(Calendar.MONTH) >= 9)
            buffer.append(c.get(Calendar.MONTH) + 1);
        else
            buffer.append("0").append(c.get(Calendar.MONTH) + 1);

        buffer.append(c.get(Calendar.YEAR));

        // same day as the last trip: use the stored counter and advance it
        if(((byte[])BikeOMeter.dataHolder.fields[24])[0] == c.get(Calendar.DAY_OF_MONTH) && ((byte[])BikeOMeter.dataHolder.fields[25])[0] == c.get(Calendar.MONTH) && ((short[])BikeOMeter.dataHolder.fields[26])[0] == c.get(Calendar.YEAR))
        {
            // The stored counter is the next number to use: a new day returns 1 and stores 2, and
            // the next ride that day returns 2 and stores 3.
            index = ((byte[])BikeOMeter.dataHolder.fields[23])[0];
            ((byte[])BikeOMeter.dataHolder.fields[23])[0] = (byte)(index + 1);
        } else
        {
            ((byte[])BikeOMeter.dataHolder.fields[24])[0] = (byte)c.get(Calendar.DAY_OF_MONTH);
            ((byte[])BikeOMeter.dataHolder.fields[25])[0] = (byte)c.get(Calendar.MONTH);
            ((short[])BikeOMeter.dataHolder.fields[26])[0] = (short)c.get(Calendar.YEAR);
            ((byte[])BikeOMeter.dataHolder.fields[23])[0] = 2;
        }

        try
        {
            BikeOMeter.dataHolder.saveSettings(BikeOMeter.rideStorage);
        }
        catch(Exception e) { }
        buffer.append("_").append(index);
        return buffer.toString();
    }

    /**
     * Writes the current sample count into the table, refreshes the header from the live readings
     * and the clock, and stores the header, table and marker record in the ride's store. With
     * ignoreTable true or no table yet, a new table and marker pair is appended; otherwise the
     * current pair is overwritten. Returns 0, -2 for DatabaseException code 1, or -1 for any other
     * failure.
     */
    public synchronized int saveTrip(boolean ignoreTable)
    {
        int status = 0;
        try
        {
            ((short[])fields[0])[0] = (short) sampleIndex;
            tripStore.open((new StringBuffer()).append(tripId).append("_trip").toString());
            long hours = 0L;
            byte minutes = 0;
            byte seconds = 0;
            ((short[])rideRecord.fields[20])[0] = (short)BikeOMeter.dispatcher.readings[4];
            ((byte[])rideRecord.fields[21])[0] = FileUtils.fractionHundredths(BikeOMeter.dispatcher.readings[4]);
            ((short[])rideRecord.fields[18])[0] = (short)BikeOMeter.dispatcher.readings[2];
            ((byte[])rideRecord.fields[19])[0] = FileUtils.fractionHundredths(BikeOMeter.dispatcher.readings[2]);
            ((short[])rideRecord.fields[16])[0] = (short)BikeOMeter.dispatcher.readings[3];
            ((byte[])rideRecord.fields[17])[0] = FileUtils.fractionHundredths(BikeOMeter.dispatcher.readings[3]);
            // readings[1] is whole seconds, split here into hours, minutes and seconds; e.g. 3725
            // gives seconds 5, then 62 minutes, so minutes 2 and hours 1.
            hours = (long)BikeOMeter.dispatcher.readings[1];
            seconds = (byte)(int)(hours % 60L);
            hours = (hours - (long)seconds) / 60L;
            minutes = (byte)(int)(hours % 60L);
            hours = (hours - (long)minutes) / 60L;
            Calendar calendar = Calendar.getInstance();
            ((byte[])rideRecord.fields[7])[0] = (byte)calendar.get(Calendar.DAY_OF_MONTH);
            ((byte[])rideRecord.fields[8])[0] = (byte)calendar.get(Calendar.MONTH);
            ((short[])rideRecord.fields[9])[0] = (short)calendar.get(Calendar.YEAR);
            ((byte[])rideRecord.fields[10])[0] = (byte)calendar.get(Calendar.HOUR);
            ((byte[])rideRecord.fields[11])[0] = (byte)calendar.get(Calendar.MINUTE);
            ((byte[])rideRecord.fields[12])[0] = (byte)calendar.get(Calendar.SECOND);
            ((short[])rideRecord.fields[13])[0] = (short)hours;
            ((byte[])rideRecord.fields[14])[0] = minutes;
            ((byte[])rideRecord.fields[15])[0] = seconds;
            ((byte[])rideRecord.fields[22])[0] = ((byte[])BikeOMeter.dataHolder.fields[15])[0];
            tripStore.setRecord(1, rideRecord);
            // Record 1 is the header, so fewer than two records means there is no table yet.
            // Example: after createTrip, nextRecordId is 1, so the first save appends records 2
            // and 3 and sets nextRecordId to 3 and currentTableId to 2. Later saves overwrite 2
            // and 3 until a wrap appends 4 and 5.
            if(tripStore.getNumRecords() < 2 || ignoreTable)
            {
                tripStore.addRecord(this);
                tripStore.addRecord(TripRecorder.markerRecord);
                nextRecordId += 2;
                currentTableId = nextRecordId - 1;
            } else
            {
                tripStore.setRecord(nextRecordId - 1, this);
                tripStore.setRecord(nextRecordId, TripRecorder.markerRecord);
            }
        }
        catch(DatabaseException e)
        {
            e.printStackTrace();
            if(e.errorCode == 1)
                status = -2;
            else
                status =  -1;
            return status;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            status = -1;
            return status;
        }
        finally {
            try { tripStore.close(); } catch(Exception e) {  }
        }
        return status;
    }

    /**
     * Adds the progress since the last call to the running totals of the slot chosen by settings
     * field 15, then saves them to the last record of "Trips". Only non-negative changes are
     * added; a drop in the live distance or time just moves the baseline. Fields 4 and 5 of the
     * slot take the current readings[2] as is. Returns 0, -2 for DatabaseException code 1, or -1
     * otherwise.
     */
    public synchronized int updateTotals()
    {
        byte status = 0;
        try
        {
            byte tripIndex = ((byte[])BikeOMeter.dataHolder.fields[15])[0];
            if(BikeOMeter.dispatcher.readings[3] >= lastDistance)
                accumulatedDistance[tripIndex] += BikeOMeter.dispatcher.readings[3] - lastDistance;
            lastDistance = BikeOMeter.dispatcher.readings[3];

            ((short[])tripTable.fields[0])[tripIndex] = (short)accumulatedDistance[tripIndex];
            ((byte[])tripTable.fields[1])[tripIndex] = FileUtils.fractionHundredths(accumulatedDistance[tripIndex]);

            ((short[])tripTable.fields[4])[tripIndex] = (short)BikeOMeter.dispatcher.readings[2];
            ((byte[])tripTable.fields[5])[tripIndex] = FileUtils.fractionHundredths(BikeOMeter.dispatcher.readings[2]);

            // Time totals are stored as hours and minutes only, e.g. 3725 seconds are stored as 1
            // and 2, while elapsedTimes keeps the full 3725 for as long as the object lives.
            if((long)BikeOMeter.dispatcher.readings[1] >= lastElapsed)
                elapsedTimes[tripIndex] += (long)BikeOMeter.dispatcher.readings[1] - lastElapsed;
            lastElapsed = (long)BikeOMeter.dispatcher.readings[1];
            ((short[])tripTable.fields[2])[tripIndex] = (short)(elapsedTimes[tripIndex] / (long)3600);
            ((byte[])tripTable.fields[3])[tripIndex] = (byte)(int)((elapsedTimes[tripIndex] % (long)3600) / (long)60);
            tripsTable.open("Trips");
            tripsTable.setRecord(tripsTable.getNumRecords(), tripTable);
        }
        catch(DatabaseException e)
        {
            e.printStackTrace();
            if(e.errorCode == 1)
                status = -2;
            else
                status =  -1;
            return status;
        }
        catch(Exception e) {
            e.printStackTrace();
            status =  -1;
            return status;
        }
        finally
        {
            try {  tripsTable.close(); } catch(Exception e) { }
        }
        return status;
    }

    /**
     * Zeroes both slots' totals in memory and in "Trips". It also moves the baselines to the
     * current readings, so the next updateTotals adds only progress made after the reset.
     */
    public synchronized void resetTotals()
    {
        try
        {
            ((short[])tripTable.fields[0])[0] = 0;
            ((short[])tripTable.fields[0])[1] = 0;
            ((byte[])tripTable.fields[1])[0] = 0;
            ((byte[])tripTable.fields[1])[1] = 0;
            ((short[])tripTable.fields[4])[0] = 0;
            ((short[])tripTable.fields[4])[1] = 0;
            ((byte[])tripTable.fields[5])[0] = 0;
            ((byte[])tripTable.fields[5])[1] = 0;
            ((byte[])tripTable.fields[3])[0] = 0;
            ((byte[])tripTable.fields[3])[1] = 0;
            ((short[])tripTable.fields[2])[0] = 0;
            ((short[])tripTable.fields[2])[1] = 0;
            lastElapsed = (long)BikeOMeter.dispatcher.readings[1];
            lastDistance = BikeOMeter.dispatcher.readings[3];
            accumulatedDistance[0] = 0.0F;
            accumulatedDistance[1] = 0.0F;
            elapsedTimes[0] = (long)0;
            elapsedTimes[1] = (long)0;
            tripsTable.open("Trips");
            tripsTable.setRecord(tripsTable.getNumRecords(), tripTable);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try { tripsTable.close(); } catch(Exception e) { }
        }
    }

    /**
     * Reopens the ride named tripName for recording or export. It loads the header and resets the
     * live dispatcher state, then reloads the last sample table and sets the write position after
     * its last triple. It then restores the dispatcher's distance, time and speeds from the
     * header. Returns false when the name is not in the index or any exception occurs; started
     * becomes true only on success.
     */
    public synchronized boolean startTrip(String tripName)
    {
        try
        {
            tripId = getTripName(tripName);
            if(tripId == null)
            {
                return false;
            } else
            {
                tripStore.open((new StringBuffer()).append(tripId).append("_trip").toString());
                tripStore.getRecord(1, rideRecord);
                nextRecordId = 1;
                sampleIndex = 0;
                for(int i = 0; i < BikeOMeter.dispatcher.readings.length; i++)
                    BikeOMeter.dispatcher.readings[i] = 0.0F;

                BikeOMeter.dispatcher.windowMaxSpeed = 0.0F;
                BikeOMeter.dispatcher.distance = 0.0F;
                BikeOMeter.dispatcher.speedSum = 0.0F;
                BikeOMeter.dispatcher.lastSpeed = 0.0F;
                BikeOMeter.dispatcher.lastTime = 0L;
                BikeOMeter.dispatcher.elapsedTime = 0L;
                BikeOMeter.dispatcher.windowStart = 0L;
                BikeOMeter.dispatcher.avgSpeed = 0.0F;
                BikeOMeter.dispatcher.sampleIndex = 0;
                BikeOMeter.dispatcher.windowSpeed = 0.0F;
                BikeOMeter.dispatcher.windowFactor = 0.0F;
                BikeOMeter.dispatcher.windowDistance = 0L;
                BikeOMeter.dispatcher.windowTime = 0L;
                BikeOMeter.dispatcher.sampleIndex = 0;
                BikeOMeter.dispatcher.accumulatedDistance = 0.0F;
                BikeOMeter.dispatcher.accumulatedTime = 0.0F;

                // With tables present, nextRecordId is the last record id (a marker record) and
                // the table sits just before it; e.g. 5 records give nextRecordId 5 and table 4.
                if(tripStore.getNumRecords() > 1)
                {
                    nextRecordId = tripStore.getNumRecords();
                    tripStore.getRecord(nextRecordId - 1, this);
                    currentTableId = nextRecordId - 1;
                    sampleIndex = ((short[])fields[0])[0];
                    // last entry is a pause marker: restore its state and drop it
                    if(sampleIndex >= 3 && ((short[])fields[1])[(sampleIndex - 3) + 1] == 999)
                    {
                        // Header field 28 holds dispatcher.sampleIndex divided by 1000, as
                        // checkpoint stores it, so the restored value is rounded down, e.g. 12345
                        // comes back as 12000. Dropping the pause triple lets the next addSample
                        // overwrite it.
                        BikeOMeter.dispatcher.sampleIndex = (int)((short[])rideRecord.fields[28])[0] * 1000;
                        BikeOMeter.dispatcher.windowMaxSpeed = FileUtils.fromIntegerAndHundredths(((short[])fields[1])[(sampleIndex - 3) + 2], ((byte[])fields[2])[(sampleIndex - 3) + 2]);
                        BikeOMeter.dispatcher.readings[4] = 0.0F;
                        if(sampleIndex >= 3)
                            sampleIndex -= 3;
                        else
                            sampleIndex = 0;
                    } else
                    {
                        BikeOMeter.dispatcher.sampleIndex = 0;
                    }
                }
                // readings[4] comes from the second value of the last remaining triple, or from
                // header fields 20/21 when the table is empty.
                if(sampleIndex >= 3)
                    BikeOMeter.dispatcher.readings[4] = FileUtils.fromIntegerAndHundredths(((short[])fields[1])[(sampleIndex - 3) + 1], ((byte[])fields[2])[(sampleIndex - 3) + 1]);
                else
                    BikeOMeter.dispatcher.readings[4] = FileUtils.fromIntegerAndHundredths(((short[])rideRecord.fields[20])[0], ((byte[])rideRecord.fields[21])[0]);
                BikeOMeter.dispatcher.readings[2] = FileUtils.fromIntegerAndHundredths(((short[])rideRecord.fields[18])[0], ((byte[])rideRecord.fields[19])[0]);
                BikeOMeter.dispatcher.windowSpeed = FileUtils.fromIntegerAndHundredths(((short[])rideRecord.fields[32])[0], ((byte[])rideRecord.fields[33])[0]);
                BikeOMeter.dispatcher.windowTime = (long)((int[])rideRecord.fields[34])[0];

                // The stored distance seeds every distance accumulator at once, so recording
                // continues from it rather than from zero; the next line does the same for time in
                // whole seconds.
                BikeOMeter.dispatcher.readings[3] = BikeOMeter.dispatcher.speedSum = lastDistance = BikeOMeter.dispatcher.accumulatedDistance = FileUtils.fromIntegerAndHundredths(((short[])rideRecord.fields[16])[0], ((byte[])rideRecord.fields[17])[0]);

                BikeOMeter.dispatcher.readings[1] = BikeOMeter.dispatcher.accumulatedTime = BikeOMeter.dispatcher.lastSpeed = (long)((short[])rideRecord.fields[13])[0] * 3600L + (long)((byte[])rideRecord.fields[14])[0] * 60L + (long)((byte[])rideRecord.fields[15])[0];
                BikeOMeter.dispatcher.elapsedTime = 0L;
                BikeOMeter.dispatcher.lastTime = 0L;
                BikeOMeter.dispatcher.windowStart = 0L;
                BikeOMeter.dispatcher.avgSpeed = 0.0F;
                lastElapsed = (long)BikeOMeter.dispatcher.readings[1];
                accumulatedDistance[0] = FileUtils.fromIntegerAndHundredths(((short[])tripTable.fields[0])[0], ((byte[])tripTable.fields[1])[0]);
                accumulatedDistance[1] = FileUtils.fromIntegerAndHundredths(((short[])tripTable.fields[0])[1], ((byte[])tripTable.fields[1])[1]);
                BikeOMeter.dispatcher.readings[0] = BikeOMeter.dispatcher.readings[4];
                // next split boundary, in seconds
                BikeOMeter.dispatcher.nextBoundary = (long)BikeOMeter.dispatcher.readings[1] - (long)BikeOMeter.dispatcher.readings[1] % (((short[])rideRecord.fields[29])[0] * 60) + ((short[])rideRecord.fields[29])[0] * 60;
                this.tripName = tripName;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
        started = true;
        return true;
    }


    /**
     * Copies the live distance (rounded to two decimals), dispatcher.distance, windowTime and the
     * elapsed time into the header, and writes record 1 only. Returns -2 or -1 for a
     * DatabaseException, depending on its code; any other exception is printed and still returns
     * 0.
     */
    public synchronized int saveHeader()
    {
        float speed = 0.0F;
        float distance = 0.0F;
        long hours = 0L;
        byte minutes = 0;
        byte seconds = 0;
        speed = FileUtils.roundToDecimals(BikeOMeter.dispatcher.readings[3], 2);
        ((short[])rideRecord.fields[16])[0] = (short)speed;
        ((byte[])rideRecord.fields[17])[0] = FileUtils.fractionHundredths(speed);
        distance = FileUtils.roundToDecimals(BikeOMeter.dispatcher.distance, 2);
        ((short[])rideRecord.fields[32])[0] = (short)distance;
        ((byte[])rideRecord.fields[33])[0] = FileUtils.fractionHundredths(distance);
        // windowTime is stored as an int, and startTrip reads it back into dispatcher.windowTime.
        int windowTimeMs = (int)BikeOMeter.dispatcher.windowTime;
        ((int[])rideRecord.fields[34])[0] = windowTimeMs;
        hours = (long)BikeOMeter.dispatcher.readings[1];
        seconds = (byte)(int)(hours % 60L);
        hours = (hours - (long)seconds) / 60L;
        minutes = (byte)(int)(hours % 60L);
        hours = (hours - (long)minutes) / 60L;
        ((short[])rideRecord.fields[13])[0] = (short)hours;
        ((byte[])rideRecord.fields[14])[0] = minutes;
        ((byte[])rideRecord.fields[15])[0] = seconds;
        try
        {
            tripStore.open((new StringBuffer()).append(tripId).append("_trip").toString());
            tripStore.setRecord(1, rideRecord);
        }
        catch(DatabaseException e)
        {
            e.printStackTrace();
            if(e.errorCode == 1)
                return -2;
            else
                return -1;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try { tripStore.close(); } catch(Exception e) { }
        }
        return 0;
    }

    /**
     * Refreshes the header from the live readings and writes record 1; it does nothing before a
     * ride is started. With forwardDistance set and the dispatcher not idle, it also stores
     * dispatcher.sampleIndex/1000 in field 28. It then appends a pause entry (time 999, speed
     * windowMaxSpeed) through addSample, which startTrip later recognises, restores and drops.
     * When idle, field 28 is cleared and no entry is added.
     */
    public synchronized void checkpoint(boolean forwardDistance)
    {
        if(!started)
            return;
        ((short[])rideRecord.fields[20])[0] = (short)BikeOMeter.dispatcher.readings[4];
        ((byte[])rideRecord.fields[21])[0] = FileUtils.fractionHundredths(BikeOMeter.dispatcher.readings[4]);
        ((short[])rideRecord.fields[18])[0] = (short)BikeOMeter.dispatcher.readings[2];
        ((byte[])rideRecord.fields[19])[0] = FileUtils.fractionHundredths(BikeOMeter.dispatcher.readings[2]);
        ((short[])rideRecord.fields[16])[0] = (short)BikeOMeter.dispatcher.readings[3];
        ((byte[])rideRecord.fields[17])[0] = FileUtils.fractionHundredths(BikeOMeter.dispatcher.readings[3]);
        ((short[])rideRecord.fields[32])[0] = (short)BikeOMeter.dispatcher.distance;
        ((byte[])rideRecord.fields[33])[0] = FileUtils.fractionHundredths(BikeOMeter.dispatcher.distance);
        int windowTimeMs = (int)BikeOMeter.dispatcher.windowTime;
        ((int[])rideRecord.fields[34])[0] = windowTimeMs;
        long hours = (long)BikeOMeter.dispatcher.readings[1];
        byte seconds = (byte)(int)(hours % 60L);
        hours = (hours - (long)seconds) / 60L;
        byte minutes = (byte)(int)(hours % 60L);
        hours = (hours - (long)minutes) / 60L;
        ((short[])rideRecord.fields[13])[0] = (short)hours;
        ((byte[])rideRecord.fields[14])[0] = minutes;
        ((byte[])rideRecord.fields[15])[0] = seconds;
        if(forwardDistance)
            if(BikeOMeter.dispatcher.idle)
            {
                ((short[])rideRecord.fields[28])[0] = 0;
            } else
            {
                ((short[])rideRecord.fields[28])[0] = (short) (BikeOMeter.dispatcher.sampleIndex / 1000);
                // addSample saves the table itself, and returns -1 without storing anything when
                // dispatcher.distance is 0.
                addSample(BikeOMeter.dispatcher.distance, 999F, BikeOMeter.dispatcher.windowMaxSpeed, (short)0);
            }
        try
        {
            tripStore.open((new StringBuffer()).append(tripId).append("_trip").toString());
            tripStore.setRecord(1, rideRecord);
        }
        catch(Exception e)
        {
            e.printStackTrace();

        }
        finally {
            try { tripStore.close(); } catch(Exception e) { }
        }
        return;
    }

    /**
     * Writes the in-memory header to record 1 of the current ride; errors are only printed.
     */
    public synchronized void flush()
    {
        try
        {
            tripStore.open((new StringBuffer()).append(tripId).append("_trip").toString());
            tripStore.setRecord(1, rideRecord);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally {
            try { tripStore.close(); } catch(Exception e) { }
        }
    }

    /**
     * Starts a new ride. It first discards the previous ride if it was started but has zero
     * distance. It then makes a new name, resets the header, creates the store with the header as
     * record 1, adds the name to the index and to settings field 14, and resets the live distance
     * and time. Returns 0, -2 when the store reports less space than needed (the ride is still
     * created), -3 for DatabaseException code 1, or -1 otherwise.
     */
    public synchronized int createTrip()
    {
        int success = 0;
        byte tripIndex = 0;
        byte status = 0;
        try
        {
            // an unused trip (no distance) is discarded
            if(FileUtils.fromIntegerAndHundredths(((short[])TripRecorder.rideRecord.fields[16])[0], ((byte[])TripRecorder.rideRecord.fields[17])[0]) == 0D && started)
            {
                try { tripStore.close(); } catch(Exception e) { }
                deleteTrip(tripName);
            }
            started = false;
            tripIndex = ((byte[])BikeOMeter.dataHolder.fields[18])[0];
            success = 0;
            // Settings field 18 selects one of trackScreen.speedOptions, parsed as the split
            // interval in minutes; a non-numeric option throws, and the method returns -1.
            short interval = Short.parseShort(BikeOMeter.trackScreen.speedOptions[tripIndex]);
            // Space estimate with integer division: 250 + (480/interval)*9 + 50, e.g. interval 5
            // gives 250 + 96*9 + 50 = 1164. Interval 0 throws ArithmeticException.
            int requiredSlots = 250 + (30 * 16) / interval * 9 + 50;
            String tripName = generateTripName();
            Calendar calendar = Calendar.getInstance();
            // The same generated name serves as the index name, the file name and the header
            // title.
            TripRecorder.rideRecord.fields[0] = new StringBuffer(tripName);
            ((short[])TripRecorder.rideRecord.fields[29])[0] = interval;
            ((byte[])TripRecorder.rideRecord.fields[1])[0] = (byte)calendar.get(Calendar.DAY_OF_MONTH);
            ((byte[])TripRecorder.rideRecord.fields[2])[0] = (byte)calendar.get(Calendar.MONTH);
            ((short[])TripRecorder.rideRecord.fields[3])[0] = (short)calendar.get(Calendar.YEAR);
            ((byte[])TripRecorder.rideRecord.fields[4])[0] = (byte)calendar.get(Calendar.HOUR_OF_DAY);
            ((byte[])TripRecorder.rideRecord.fields[5])[0] = (byte)calendar.get(Calendar.MINUTE);
            ((byte[])TripRecorder.rideRecord.fields[6])[0] = (byte)calendar.get(Calendar.SECOND);
            ((byte[])TripRecorder.rideRecord.fields[10])[0] = 0;
            ((byte[])TripRecorder.rideRecord.fields[11])[0] = 0;
            ((byte[])TripRecorder.rideRecord.fields[12])[0] = 0;
            ((short[])TripRecorder.rideRecord.fields[13])[0] = 0;
            ((byte[])TripRecorder.rideRecord.fields[14])[0] = 0;
            ((byte[])TripRecorder.rideRecord.fields[15])[0] = 0;
            ((short[])TripRecorder.rideRecord.fields[16])[0] = 0;
            ((byte[])TripRecorder.rideRecord.fields[17])[0] = 0;
            ((short[])TripRecorder.rideRecord.fields[18])[0] = 0;
            ((byte[])TripRecorder.rideRecord.fields[19])[0] = 0;
            ((short[])TripRecorder.rideRecord.fields[20])[0] = 0;
            ((byte[])TripRecorder.rideRecord.fields[21])[0] = 0;
            ((byte[])TripRecorder.rideRecord.fields[22])[0] = ((byte[])BikeOMeter.dataHolder.fields[15])[0];
            ((byte[])TripRecorder.rideRecord.fields[26])[0] = 0;
            ((short[])TripRecorder.rideRecord.fields[30])[0] = 0;
            ((byte[])TripRecorder.rideRecord.fields[31])[0] = 0;
            ((int[])TripRecorder.rideRecord.fields[27])[0] = 0;
            ((short[])TripRecorder.rideRecord.fields[28])[0] = 0;
            // The notes and field 24 start as the text "null", which the export treats as empty,
            // and the marker list starts empty for addMarker to append to.
            TripRecorder.rideRecord.fields[23] = new StringBuffer("null");
            TripRecorder.rideRecord.fields[24] = new StringBuffer("null");
            TripRecorder.rideRecord.fields[25] = new StringBuffer();
            sampleIndex = 0;
            tripStore.open((new StringBuffer()).append(tripName).append("_trip").toString());
            // A store with too little space is reported through success = -2, but creation
            // continues.
            if(tripStore.availableSize() < requiredSlots)
                success = -2;
            tripStore.addRecord(TripRecorder.rideRecord);
            // With only the header stored, the first saveTrip appends the first table and marker
            // pair.
            nextRecordId = 1;
            addToIndex(tripName, tripName);
            int tripNameLength = ((StringBuffer)BikeOMeter.dataHolder.fields[14]).length();
            ((StringBuffer)BikeOMeter.dataHolder.fields[14]).delete(0, tripNameLength);
            ((StringBuffer)BikeOMeter.dataHolder.fields[14]).append(tripName);
            BikeOMeter.dataHolder.saveSettings(BikeOMeter.rideStorage);
            BikeOMeter.dispatcher.readings[3] = BikeOMeter.dispatcher.speedSum = lastDistance = FileUtils.fromIntegerAndHundredths(((short[])TripRecorder.rideRecord.fields[16])[0], ((byte[])TripRecorder.rideRecord.fields[17])[0]);
            BikeOMeter.dispatcher.readings[1] = (0.0F + 0.0F + 0.0F);
            lastElapsed = (long)BikeOMeter.dispatcher.readings[1];
            // The first split boundary is one interval, in seconds, from the start.
            BikeOMeter.dispatcher.nextBoundary = ((short[])TripRecorder.rideRecord.fields[29])[0] * 60;
            this.tripName = tripName;
            tripId = tripName;
            BikeOMeter.dispatcher.resetTrackingState();
            started = true;

        }
        catch(DatabaseException e)
        {
            e.printStackTrace();
            if(e.errorCode == 1)
                status = -3;
            else
                status = -1;

            return status;
        } catch(Exception e) {
            e.printStackTrace();
            status = -1;
            return status;
        } finally {
            try { tripStore.close(); } catch(Exception e) { }
        }
        return success;
    }

    /**
     * Appends the id with a trailing comma to the marker list in header field 25, after first
     * removing the first text matching id plus comma. It then sets field 26 to 1, records the
     * current distance in fields 30/31 and writes the header. Example: "a,b," with a added becomes
     * "b,a,", and with b added stays "a,b,".
     */
    public synchronized void addMarker(String tripName)
    {
        int index;
        try
        {
            index = ((StringBuffer)TripRecorder.rideRecord.fields[25]).toString().indexOf((new StringBuffer()).append(tripName).append(",").toString());
            if(index != -1)
                ((StringBuffer)TripRecorder.rideRecord.fields[25]).delete(index, index + tripName.length() + 1);
            ((StringBuffer)TripRecorder.rideRecord.fields[25]).append((new StringBuffer()).append(tripName).append(",").toString());
            ((byte[])TripRecorder.rideRecord.fields[26])[0] = 1;
            ((short[])TripRecorder.rideRecord.fields[30])[0] = (short)BikeOMeter.dispatcher.readings[3];
            ((byte[])TripRecorder.rideRecord.fields[31])[0] = FileUtils.fractionHundredths(BikeOMeter.dispatcher.readings[3]);
            tripStore.open((new StringBuffer()).append(tripId).append("_trip").toString());
            tripStore.setRecord(1, TripRecorder.rideRecord);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally {
            try { tripStore.close(); } catch(Exception e) { }
        }
    }

    /**
     * Stores the given distance in header fields 30/31, the same fields addMarker fills, and
     * writes the header.
     */
    public synchronized void setPendingDistance(float distance)
    {
        try
        {
            ((short[])TripRecorder.rideRecord.fields[30])[0] = (short)distance;
            ((byte[])TripRecorder.rideRecord.fields[31])[0] = FileUtils.fractionHundredths(distance);
            tripStore.open((new StringBuffer()).append(tripId).append("_trip").toString());
            tripStore.setRecord(1, TripRecorder.rideRecord);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally {
            try { tripStore.close(); } catch(Exception e) { }
        }
    }
    /**
     * Returns the most recently added marker id. Returns null when the state in field 26 is 0 or
     * 3, when it is 2 and ignoreTimeout is false, or when the list has no entry. The last entry
     * lies between the second-to-last comma and the final one: "a,b," gives "b", and "a," gives
     * "a".
     */
    public synchronized String getLastMarker(boolean ignoreTimeout)
    {
        String marker = new String();
        if(((byte[])TripRecorder.rideRecord.fields[26])[0] == 0 || (((byte[])TripRecorder.rideRecord.fields[26])[0] == 2 && !ignoreTimeout) || ((byte[])TripRecorder.rideRecord.fields[26])[0] == 3)
        {
            return null;
        } else
        {
            int index = ((StringBuffer)TripRecorder.rideRecord.fields[25]).toString().lastIndexOf(',', ((StringBuffer)TripRecorder.rideRecord.fields[25]).length() - 2);
            if(index == -1)
                if(((StringBuffer)TripRecorder.rideRecord.fields[25]).toString().indexOf(',') == -1)
                    return null;
                else
                    return ((StringBuffer)TripRecorder.rideRecord.fields[25]).toString().substring(0, ((StringBuffer)TripRecorder.rideRecord.fields[25]).length() - 1);
            else
                return ((StringBuffer)TripRecorder.rideRecord.fields[25]).toString().substring(index + 1, ((StringBuffer)TripRecorder.rideRecord.fields[25]).length() - 1);
        }
    }


    /**
     * Reads record 1 of the store tripName + "_trip" through BikeOMeter.rideStorage into the
     * static rideRecord, replacing the header held in memory. It then splits the comma-terminated
     * marker list and turns each id into a name with dbBuffer.lookupName. Returns an empty array
     * for an empty list, or null on any exception.
     */
    public static String[] loadMarkers(String tripName)
    {
        String[] markers = null;
        int count = 0;
        int index = -1;
        int start = 0;
        try
        {
            BikeOMeter.rideStorage.open((new StringBuffer()).append(tripName).append("_trip").toString());
            BikeOMeter.rideStorage.getRecord(1, rideRecord);
            while((index = ((StringBuffer)rideRecord.fields[25]).toString().indexOf(",", index + 1)) != -1)
                count++;
            markers = new String[count];
            index = -1;
            start = 0;
            for(int i = 0; i < count; i++)
            {
                index = ((StringBuffer)rideRecord.fields[25]).toString().indexOf(",", index + 1);
                markers[i] = BikeOMeter.dbBuffer.lookupName(BikeOMeter.tourStorage, (((StringBuffer)rideRecord.fields[25]).toString().substring(start, index)));
                start = index + 1;
            }

        }
        catch(Exception e)
        {
            markers = null;

        }
        finally {
            try
            {
                BikeOMeter.rideStorage.close();
            }
            catch(Exception e) {
            }
        }
        return markers;
    }


    /**
     * Collects each distinct month and year found in the index's file names as "mm-yyyy", in
     * first-seen order. Returns null when the index has no entries or on an exception. Past each
     * '>', characters 5..6 are the month and 7..10 the year of "RDddmmyyyy".
     */
    public synchronized String[] listDates()
    {
        String[] dates = null;
        int count = 0;
        StringBuffer dateList = new StringBuffer();
        int offset = -1;
        StringBuffer date = new StringBuffer();
        String list = null;
        try
        {
            // index entries look like "name>RDddmmyyyy_n,"
            list = ((StringBuffer)tripTable.fields[6]).toString();
            offset = list.indexOf(">");

            for(; offset != -1; offset = list.indexOf(">", offset + 1))
            {
                date.append(list.substring(offset + 5, offset + 7)).append("-").append(list.substring(offset + 7, offset + 11));
                if(dateList.toString().indexOf(date.toString()) == -1)
                {
                    count++;
                    dateList.append(date.toString()).append(",");
                }
                date.delete(0, date.length());
            }

            if(count > 0)
            {
                int index = 0;
                int start = 0;
                offset = -1;
                dates = new String[count];
                for(offset = dateList.toString().indexOf(","); offset != -1; offset = dateList.toString().indexOf(",", offset + 1))
                {
                    dates[index++] = dateList.toString().substring(start, offset);
                    start = offset + 1;
                }

            }
        }
        catch(Exception e) { }


        dateList.delete(0, dateList.length());
        date.delete(0, date.length());
        list = null;
        date = null;
        return dates;
    }


    /**
     * Takes a date in the form listDates returns, drops the '-' at position 2 to get "mmyyyy", and
     * returns, in index order, the names of entries whose file part contains that text. Returns
     * null when none match or on an exception.
     */
    public synchronized String[] listTripsForDate(String date)
    {
        String[] trips = null;
        int count = 0;
        int index = 0;
        int start = 0;
        StringBuffer temp = new StringBuffer(date);
        String list = ((StringBuffer)tripTable.fields[6]).toString();
        try
        {
            temp.deleteCharAt(2);
            int offset = list.indexOf(">");
            int end = list.indexOf(",");
            while(offset != -1)
            {
                if(list.substring(offset + 1, end).indexOf(temp.toString()) != -1)
                    count++;
                offset = list.indexOf(">", offset + 1);
                if(offset != -1)
                    end = list.indexOf(",", offset);
            }

            if(count > 0)
            {
                trips = new String[count];
                offset = list.indexOf(">");
                end = list.indexOf(",");
                while(offset != -1)
                {
                    if(list.substring(offset + 1, end).indexOf(temp.toString()) != -1)
                        trips[index++] = list.substring(start, offset);
                    offset = list.indexOf(">", offset + 1);
                    if(offset != -1)
                    {
                        // start marks the beginning of the current entry's name, one past the
                        // previous entry's comma.
                        start = end + 1;
                        end = list.indexOf(",", offset);
                    }
                }

            }
        }
        catch(Exception e) { }
        temp = null;
        list = null;
        return trips;
    }



    /**
     * Returns the name part of every index entry, in order, with one array slot per comma; an
     * empty index gives an empty array.
     */
    public synchronized String[] listTrips()
    {
        String[] list = null;
        int count = 0;
        int index = -1;
        int offset = 0;
        StringBuffer temp = new StringBuffer();
        while((index = ((StringBuffer)tripTable.fields[6]).toString().indexOf(",", index + 1)) != -1)
            count++;
        list = new String[count];
        index = -1;
        offset = 0;
        for(int i = 0; i < count; i++)
        {
            index = ((StringBuffer)tripTable.fields[6]).toString().indexOf(",", index + 1);
            temp.delete(0, temp.length());
            temp.append(((StringBuffer)tripTable.fields[6]).toString().substring(offset, index));
            list[i] = temp.toString().substring(0, temp.toString().indexOf(">"));
            offset = index + 1;
        }

        return list;
    }

    /**
     * Appends "name>file," to the index text and saves tripTable to the last record of "Trips".
     */
    private synchronized void addToIndex(String tripName, String tripFile)
    {

        try
        {
            ((StringBuffer)tripTable.fields[6]).append((new StringBuffer()).append(tripName).append(">").append(tripFile).append(",").toString());
            tripsTable.open("Trips");
            tripsTable.setRecord(tripsTable.getNumRecords(), tripTable);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally {
            try {  tripsTable.close(); } catch(Exception e) { }
        }
        return;
    }

    /**
     * Deletes the entry for tripName and saves the index; a name that is absent leaves the text
     * unchanged, but the index is still saved. An entry after the first is found by its leading
     * comma, which is kept: removing b from "a>f1,b>f2," deletes from b through its comma and
     * leaves "a>f1,".
     */
    public synchronized void removeFromIndex(String tripName)
    {
        int index = -1;
        try
        {
            if(((StringBuffer)tripTable.fields[6]).toString().startsWith((new StringBuffer()).append(tripName).append(">").toString()))
                index = 0;
            else
                index = ((StringBuffer)tripTable.fields[6]).toString().indexOf((new StringBuffer()).append(",").append(tripName).append(">").toString());
            if(index != -1)
                if(index == 0)
                    ((StringBuffer)tripTable.fields[6]).delete(index, ((StringBuffer)tripTable.fields[6]).toString().indexOf(",", index + 1) + 1);
                else
                    ((StringBuffer)tripTable.fields[6]).delete(index + 1, ((StringBuffer)tripTable.fields[6]).toString().indexOf(",", index + 1) + 1);

            tripsTable.open("Trips");
            tripsTable.setRecord(tripsTable.getNumRecords(), tripTable);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try {  tripsTable.close(); } catch(Exception e) { }
        }
    }

    /**
     * Deletes each named ride in order and stops at the first failure with -1; rides deleted
     * before it stay deleted. The finally block always sets the current ride in settings field 14
     * to "null" and saves the settings.
     */
    public synchronized byte deleteTrips(String[] tripList)
    {
        byte status = 0;
        try
        {
            for(int i = 0; i < tripList.length; i++)
            {
                status = deleteTrip(tripList[i]);
                if(status != 0)
                    return -1;
           }
            return 0;
        } catch(Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            int tripNameLength = ((StringBuffer)BikeOMeter.dataHolder.fields[14]).length();
            ((StringBuffer)BikeOMeter.dataHolder.fields[14]).delete(0, tripNameLength);
            ((StringBuffer)BikeOMeter.dataHolder.fields[14]).append("null");
            BikeOMeter.dataHolder.saveSettings(BikeOMeter.rideStorage);

        }
    }

    /**
     * Looks up tripName in the index and returns its file part, or null when it is absent. A match
     * must start the text or follow a comma, and must end at '>', so one name is not found inside
     * a longer one; e.g. "b" in "a>f1,b>f2," gives "f2".
     */
    public synchronized String getTripName(String tripName)
    {
        int tableBegin = 0;
        int tableEnd = 0;
        StringBuffer tripFile = new StringBuffer();
        if(((StringBuffer)tripTable.fields[6]).toString().startsWith((new StringBuffer()).append(tripName).append(">").toString()))
            tableBegin = 0;
        else
            tableBegin = ((StringBuffer)tripTable.fields[6]).toString().indexOf((new StringBuffer()).append(",").append(tripName).append(">").toString());
        if(tableBegin != -1)
        {
            int separator = ((StringBuffer)tripTable.fields[6]).toString().indexOf(">", tableBegin);
            // Searching from tableBegin+1 skips the leading comma of an entry after the first, so
            // the next comma is this entry's end.
            tableEnd = ((StringBuffer)tripTable.fields[6]).toString().indexOf(",", tableBegin + 1);
            try
            {
                tripFile.append(((StringBuffer)tripTable.fields[6]).toString().substring(separator + 1, tableEnd));
            }
            catch(Exception e) {

                return null;
            }
            return tripFile.toString();
        } else
        {
            return null;
        }
    }

    /**
     * Applies the same match rule as getTripName without extracting the file part; returns false
     * on an exception.
     */
    public static synchronized boolean isInIndex(String tripName)
    {
        String listName = ((StringBuffer)tripTable.fields[6]).toString();
        boolean status = false;
        try
        {
             if(listName.indexOf((new StringBuffer()).append(",").append(tripName).append(">").toString()) != -1)
                status = true;
            else
            if(listName.startsWith((new StringBuffer()).append(tripName).append(">").toString()))
                status = true;
            else
                status = false;
        }
        catch(Exception e) {  }
        return status;
    }


    /**
     * Replaces the first occurrence of oldTripName anywhere in the index text with newFileName,
     * whether it falls in a name or a file part, then saves the index.
     */
    public synchronized void renameInIndex(String oldTripName, String newFileName)
    {
        int index = -1;
        try
        {
            index = ((StringBuffer)tripTable.fields[6]).toString().indexOf(oldTripName);
            if(index != -1)
            {
                ((StringBuffer)tripTable.fields[6]).delete(index, index + oldTripName.length());
                ((StringBuffer)tripTable.fields[6]).insert(index, newFileName);
            }
            tripsTable.open("Trips");
            tripsTable.setRecord(tripsTable.getNumRecords(), tripTable);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try {  tripsTable.close(); } catch(Exception e) { }
        }
    }

    /**
     * Holds the "Trips" record: totals for two slots in fields 0 to 5 and the "name>file," index
     * text in field 6. It is static, so every recorder shares one copy.
     */
    public static StateSlots tripTable = new StateSlots();
    /**
     * Index name of the current ride, passed to deleteTrip when createTrip discards a ride with
     * zero distance.
     */
    String tripName;
    public final int maxSamples, rowSize, extraSlots;
    /**
     * Marker type per triple, indexed by sampleIndex/3, saved as the second record of each table
     * pair.
     */
    public static SampleBuffer markerRecord = new SampleBuffer();
    RecordDatabase tripStore = new RecordDatabase();
    RecordDatabase tripsTable = new RecordDatabase();
    /**
     * Next free value slot in the current table, 0 to 1023 in steps of 3; static, so it is shared
     * across instances.
     */
    static int sampleIndex = 0;
    /**
     * True between a successful startTrip or createTrip and the next createTrip; checkpoint does
     * nothing while it is false.
     */
    boolean started;
    /**
     * Header of the current ride, record 1 of its store; static, and also overwritten by
     * loadMarkers.
     */
    static SettingsRecord rideRecord = new SettingsRecord();
    /**
     * Baselines of the live distance and time, set by updateTotals, resetTotals, startTrip and
     * createTrip; updateTotals adds only the change since them.
     */
    float lastDistance = 0.0F;
    long lastElapsed = 0L;
    /**
     * Total seconds per slot, kept in full in memory while tripTable stores only hours and
     * minutes.
     */
    long[] elapsedTimes = new long[2];
    /**
     * Record id of the current marker record: odd once a table exists, and 1 while only the header
     * is stored.
     */
    int nextRecordId;
    /**
     * Even record id of the table now loaded in fields; readSamples and saveTrip move it.
     */
    int currentTableId;
    /**
     * Result of the running exportRide, read by its finally block to decide whether to delete the
     * work directory.
     */
    byte lastResult;
    /**
     * File name of the current ride; the store the writers open is tripId + "_trip".
     */
    String tripId;
    /**
     * Running distance total per slot, restored from tripTable by startTrip.
     */
    float[] accumulatedDistance = new float[2];
}
