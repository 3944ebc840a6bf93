package com.torrodor.ivdashboard.shared.model;

import org.jooq.impl.EnumConverter;

/**
 * Maps a string database column to DescriptorTypeEnum by constant name.
 */
public class DescriptorTypeEnumConverter extends EnumConverter<String, DescriptorTypeEnum> {

    public DescriptorTypeEnumConverter() {
        // Specify both the generic String database type, and the generic DescriptorTypeEnum enum type
        super(String.class, DescriptorTypeEnum.class);
    }
}
