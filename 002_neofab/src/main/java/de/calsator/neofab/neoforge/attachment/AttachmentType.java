package de.calsator.neofab.neoforge.attachment;

public class AttachmentType<T> {
}
