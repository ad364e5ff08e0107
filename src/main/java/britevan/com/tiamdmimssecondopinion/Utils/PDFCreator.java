/*
 * Builds a PDF of meeting notes in the app's private files directory and returns the file's
 * absolute path. The title comes first in 18 pt bold Helvetica, followed by the meeting id,
 * schedule, duration, host, the notes text and the doctor's name. Write or layout errors are
 * logged rather than thrown, and the path is returned in every case, so the file at that path may
 * be empty or incomplete.
 */
package britevan.com.tiamdmimssecondopinion.Utils;

import android.util.Log;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import britevan.com.tiamdmimssecondopinion.Classes.TiaMDApp;
import britevan.com.tiamdmimssecondopinion.Models.Meeting;

/**
 * Writes a meeting's notes as a PDF in the app's files.
 */
public class PDFCreator {

    /**
     * Returns the path of a PDF holding the title, the meeting's details, the notes and the
     * doctor's name.
     */
    public static String createPDF(String doctorName, String title, String notes, Meeting meeting) {
        // The name joins the meeting id and the current milliseconds, so meeting "81234567890"
        // exported at time t becomes MeetingNotes_81234567890_t.pdf, and a later export of the
        // same meeting gets a new name.
        File file = new File(TiaMDApp.appContext.getFilesDir(),
                "MeetingNotes_" + meeting.getMeetingId() + "_" + System.currentTimeMillis() + ".pdf");
        Document document = new Document();
        try {
            // The writer must be bound to the document before open(), or nothing added later
            // reaches the file.
            PdfWriter.getInstance(document, new FileOutputStream(file));
            document.open();
            document.add(new Paragraph(title, new Font(Font.FontFamily.HELVETICA, 18, Font.BOLD)));
            document.add(new Paragraph("Meeting Id: " + meeting.getMeetingId()));
            // Plain string concatenation is used, so a null day, month, year or time prints as
            // "null".
            document.add(new Paragraph("Scheduled On: " + meeting.getMeetingDay() + " " + meeting.getMeetingMonth()
                    + ", " + meeting.getMeetingYear() + " " + meeting.getMeetingTime()));
            document.add(new Paragraph("Duration: " + meeting.getMeetingDuration() + " Mins"));
            document.add(new Paragraph("Hosted By: " + meeting.getHostName()));
            document.add(new Paragraph(notes));
            document.add(new Paragraph("Doctor: " + doctorName));
        } catch (DocumentException | IOException e) {
            Log.e("PDFCreator", "PDF not written " + file, e);
        } finally {
            // If the writer could not be created, open() never ran and isOpen() is false.
            // Otherwise close() finishes the PDF, and it is needed even after a failed add.
            if (document.isOpen()) {
                document.close();
            }
        }
        // This path is returned even when the catch above ran.
        return file.getAbsolutePath();
    }
}
