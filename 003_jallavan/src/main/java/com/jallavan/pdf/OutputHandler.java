package com.jallavan.pdf;

import com.jallavan.pdf.layout.Block;
import com.jallavan.pdf.layout.Line;
import com.jallavan.pdf.layout.TextUnit;

import java.io.File;

/**
 * Receives the content of a PDF document as it is piped: the document, then each page with its blocks, lines,
 * text units, spaces and line breaks, in reading order. Every callback does nothing by default; subclasses
 * override the ones they need (see OutputTarget, VisualOutputTarget and RegionOutputTarget).
 */
public abstract class OutputHandler {

    public void startPDF(String pdfName, File pdfFile) {
    }

    public void endPDF(String pdfName, File pdfFile) {
    }

    public void startPage(Page page) {
    }

    public void endPage(Page page) {
    }

    public void startBlock(Block block) {
    }

    public void endBlock(Block block) {
    }

    public void startLine(Line line) {
    }

    public void endLine(Line line) {
    }

    public void textUnit(TextUnit unit) {
    }

    public void spaces(int count) {
    }

    public void linebreaks(int count) {
    }
}
