// Stand-in for the query framework's Criteria: the type only; the callers here pass none.
package com.adventnet.ds.query;

public class Criteria {
}
