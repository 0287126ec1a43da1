package com.galbelix.hc;

// For triggering data binding annotation processing
//DO NOT REMOVE THIS CLASS
public class DataBindingTriggerClass {}
