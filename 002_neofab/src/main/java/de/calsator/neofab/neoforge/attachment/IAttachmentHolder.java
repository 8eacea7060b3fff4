package de.calsator.neofab.neoforge.attachment;

public class IAttachmentHolder {
}
