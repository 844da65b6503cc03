// Stand-in for NewPipe Extractor (served only on JitPack, not reachable here): a page that can't be extracted.
package org.schabi.newpipe.extractor.exceptions;

public class ExtractionException extends Exception {
    public ExtractionException(String message) {
        super(message);
    }
}
