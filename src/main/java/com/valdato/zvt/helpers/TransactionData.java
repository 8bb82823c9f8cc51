package com.valdato.zvt.helpers;

// SKELETON
public class TransactionData {
}
