// Stand-in for the persistence framework's WritableDataObject: a DataObject that rows are added to.
package com.adventnet.persistence;

public class WritableDataObject extends DataObject {
}
