package com.torrodor.ivdashboard.shared.model;

// one item of DescLocationDataDTO; nothing in this code fills one

public class DescLocationData {
}
