package com.torrodor.ivdashboard.shared.model;

/**
 * Stored by constant name through DescriptorTypeEnumConverter, so renaming a constant breaks
 * mapping of stored rows.
 */
public enum DescriptorTypeEnum {
	D,   // only for device
	Port,   // only for a port
	If,   // only for a interface under the port
}
