package de.calsator.neofab.neoforge.attachment;

public interface IAttachmentSerializer<T> {
}
