/*
 * Empty marker interface with no methods, so implementers gain no behaviour from it.
 */
package com.ixnovik.survival.port.nf;

public interface IAttachmentHolder {
}
