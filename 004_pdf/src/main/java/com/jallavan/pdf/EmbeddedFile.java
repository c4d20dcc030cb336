/*
 * Reads the name, description, volatility flag and embedded content of a PDF file specification
 * dictionary through an ObjectResolver. The constructor extracts the metadata at once and keeps
 * the resolved /EF dictionary, whose bytes are fetched only when getContent is called.
 */
package com.jallavan.pdf;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.util.Map;

public class EmbeddedFile
{
    private static final Log log = LoggingRegistry.getLog(EmbeddedFile.class);
    private static final boolean debugEnabled = log.isDebugEnabled();

    private String fileName;
    private String description;
    private Map embeddedFiles;
    private boolean contentVolatile;
    private ObjectResolver resolver;

    EmbeddedFile(Map fileSpec, ObjectResolver resolver) throws IOException
    {
        this.resolver = resolver;
        // Each lookup's result is the default of the enclosing one, so /F takes precedence, then
        // /UF, /DOS, /Unix and /Mac; all five lookups are evaluated before the outermost call
        // runs.
        this.fileName = resolver.getString(
            fileSpec, "/F",
            resolver.getString(
                fileSpec, "/UF",
                resolver.getString(
                    fileSpec, "/DOS",
                    resolver.getString(
                        fileSpec, "/Unix",
                        resolver.getString(
                            fileSpec, "/Mac",
                            (String)null))))
        );

        this.contentVolatile = resolver.getBoolean(fileSpec, "/V", false);
        this.description = resolver.getString(fileSpec, "/Desc",
                (String)null);

        // Kept for getContent, which reads the file bytes from it on demand.
        this.embeddedFiles = resolver.resolveMap(fileSpec.get("/EF"));
    }

    public String getDescription()
    {
        return description;
    }

    public boolean isContentVolatile()
    {
        return contentVolatile;
    }

    public String getFileLocation()
    {
        return this.fileName;
    }

    /**
     * Applies the same key precedence to /EF as the constructor applies to the name, and returns
     * null when no /EF map was resolved.
     */
    public byte[] getContent() throws IOException
    {
        byte[] content = null;
        if (this.embeddedFiles != null)
        {
            content = this.resolver.getBytes(this.embeddedFiles,
                "/F",
                this.resolver.getBytes(
                    this.embeddedFiles, "/UF",
                    this.resolver.getBytes(
                        this.embeddedFiles, "/DOS",
                        this.resolver.getBytes(
                            this.embeddedFiles, "/Unix",
                            this.resolver.getBytes(
                                this.embeddedFiles, "/Mac",
                                (byte[])null))))
            );
        }
        return content;
    }
}
