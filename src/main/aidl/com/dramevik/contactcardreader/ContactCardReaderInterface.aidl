// The handheld's contact-card reader service; readerType picks the SAM or the user-card reader.
package com.dramevik.contactcardreader;

interface ContactCardReaderInterface {
    boolean open(int readerType);
    boolean close(int readerType);
    boolean write(int readerType, in byte[] data);
    byte[] read(int readerType);
    boolean setSpeed(int readerType, int speed);
}
