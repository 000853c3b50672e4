package com.Zalratec;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.Zalratec.example.ExampleHost;
import com.Zalratec.example.ExampleHostActivity;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Makes test PDFs with PDFBox and drives the plug-in through the example host. */
final class Harness {
	/** A PDF with each text on its own page (lines split on '\n'); an outline entry per page when asked. */
	static File pdf(File dir, String password, boolean outline, String... pages) throws IOException {
		File file = File.createTempFile("doc", ".pdf", dir);
		try (PDDocument doc = new PDDocument()) {
			PDDocumentOutline root = new PDDocumentOutline();
			for (int i = 0; i < pages.length; i++) {
				PDPage page = new PDPage();
				doc.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
					content.beginText();
					content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
					content.setLeading(30);
					content.newLineAtOffset(72, 700);
					for (String line : pages[i].split("\n")) {
						content.showText(line);
						content.newLine();
					}
					content.endText();
				}
				PDOutlineItem item = new PDOutlineItem();
				item.setTitle("Chapter " + (i + 1));
				PDPageFitDestination dest = new PDPageFitDestination();
				dest.setPage(page);
				item.setDestination(dest);
				(i == 2 ? root.getLastChild() : root).addLast(item);
			}
			if (outline) {
				doc.getDocumentCatalog().setDocumentOutline(root);
			}
			if (password != null) {
				StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", password, new AccessPermission());
				policy.setEncryptionKeyLength(128);
				doc.protect(policy);
			}
			doc.save(file);
		}
		return file;
	}

	static ExampleHostActivity start(String path) {
		Intent intent = new Intent();
		if (path != null) {
			intent.putExtra("path", path);
		}
		return Robolectric.buildActivity(ExampleHostActivity.class, intent).setup().get();
	}

	/** Opens the file and waits until the first page is rendered (62). */
	static ExampleHostActivity open(File file) throws InterruptedException {
		ExampleHostActivity host = start(file.getPath());
		await(host, 62);
		return host;
	}

	static Object[] await(ExampleHostActivity host, int code) throws InterruptedException {
		Object[] call = ExampleHost.waitFor(host, 300, c -> ExampleHost.isCode(c, code));
		assertNotNull("no callback " + code + " in " + codes(host), call);
		return call;
	}

	/** Runs the engine and main Looper until nothing is left to do. */
	static void settle(ExampleHostActivity host) throws InterruptedException {
		ExampleHost.waitFor(host, 10, c -> false);
	}

	static List<Object> codes(ExampleHostActivity host) {
		List<Object> codes = new ArrayList<>();
		for (Object[] call : host.calls) {
			codes.add(call[0]);
		}
		return codes;
	}

	static List<Bundle> bundles(ExampleHostActivity host, int code) {
		List<Bundle> found = new ArrayList<>();
		for (Object[] call : host.calls) {
			if (ExampleHost.isCode(call, code)) {
				found.add((Bundle) (call[1] instanceof Bundle ? call[1] : call[2]));
			}
		}
		return found;
	}

	/** Share of pixels that are clearly darker than white: ink on the page. */
	static double ink(Bitmap bitmap) {
		int dark = 0;
		for (int y = 0; y < bitmap.getHeight(); y += 2) {
			for (int x = 0; x < bitmap.getWidth(); x += 2) {
				if ((bitmap.getPixel(x, y) & 0xFF) < 128) {
					dark++;
				}
			}
		}
		return dark * 4.0 / (bitmap.getWidth() * bitmap.getHeight());
	}
}
