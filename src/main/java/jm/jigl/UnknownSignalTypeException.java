package jm.jigl;

/**
* A class of Exception thrown when a type of 
* signal is not recognized.
*/

public class UnknownSignalTypeException extends Exception {}
