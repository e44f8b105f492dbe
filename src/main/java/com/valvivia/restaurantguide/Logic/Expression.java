/*
 * Turns a small query language into the text of an SQL condition. ParseExpression splits the input
 * into tokens, and CreateSQLExpression walks them by recursive descent, reading and advancing the
 * shared index field. Each call leaves index on the last token it used, so its caller must call
 * nextTerm before reading on. SQLExpression and SQLExpressionWithLocation reset tokens, index and
 * the location fields before each run. Syntax errors are only logged under the tag PARSER, and
 * translation goes on.
 */
package com.valvivia.restaurantguide.Logic;

import android.util.Log;

import java.util.ArrayList;

public class Expression {
	/**
	 * Position in tokens of the term being read; every recursive call shares it, and only nextTerm
	 * moves it.
	 */
	public int index = 0;
	public ArrayList<String> tokens = new ArrayList<String>();

	/**
	 * Centre and size of the search area used by LOCATION; an areaDiameter of 0 makes LOCATION
	 * compare the Location column instead.
	 */
	public double latitude;
	public double longitude;
	public double areaDiameter;

	/**
	 * Blank or whitespace-only input adds nothing, so the single spaces handed in by
	 * ParseExpression are dropped.
	 */
	public void finishToken(String currentToken) {
		String token;
		token = currentToken.trim();				
		if (token != null && !(token.equalsIgnoreCase(""))) {
			tokens.add(token);
		}
	}

	/**
	 * Returns null for null input; otherwise returns a fresh list, which is also stored in tokens.
	 * Operator characters run together into one token, so "<=" or "!?!" stay whole, and a quoted
	 * string is one token with its quotes, e.g. AND(NAME !? 'pi', X) gives AND, (, NAME, !?, 'pi',
	 * a comma, X and ).
	 */
	public ArrayList<String> ParseExpression(String expressionString) {
		if (expressionString != null) {

			tokens = new ArrayList<String>();
			
			// Parsing process
			String currentToken = ""; //current token accumulator
			char c; //current symbol
			char delimiterChar; // quote character that opened the string
			// True while the accumulator holds operator characters; a change from operator to
			// other characters ends the token.
			boolean operatorToken = false;
			for (int i = 0; i < expressionString.length(); i++) {
				c = expressionString.charAt(i);
				switch (c) {
				case ' ':
				case ';':
				case ',':
				case '(':
				case ')':
					// brackets, separators and space are tokens of their own
					finishToken(currentToken);
					currentToken = "";
					currentToken += c;
					finishToken(currentToken);
					currentToken = "";
					break;
				case '=':
				case '<':
				case '>':
				case '!':
				case '?':
					// Only the first operator character closes the previous token; later ones
					// extend it.
					if (!operatorToken) {
						finishToken(currentToken);
						currentToken = "";
					}
					currentToken += c;
					operatorToken = true;
					break;
				case '"':
				case '\'':
				    finishToken(currentToken);
					currentToken = "";
				    
					// String
				    delimiterChar = c;
					// Steps past the opening quote, which is appended just below as c.
					i++;
					currentToken += c;
					while (i < expressionString.length()) {
						c = expressionString.charAt(i);
						if (c == delimiterChar) {
							currentToken += c;
							// But if next symbol is delimiterChar char its right part of name
							if ((i < expressionString.length() - 1)&&(expressionString.charAt(i+1)==delimiterChar)) {
								i++;
							} else {
								// Leaving here keeps i on the closing quote, and the for loop's
								// i++ moves past it.
								break;
							}
						}
						currentToken += expressionString.charAt(i);
						i++;
					}
					
					finishToken(currentToken);
					currentToken = "";
					break;
					
				default:
					if (operatorToken) {
						finishToken(currentToken);
						currentToken = "";
					}
					currentToken += c;
					operatorToken = false;
					break;
				} 
			}
			return (tokens);
			
		} else {
			return null;
		}
	}

	/**
	 * Entry for a search without a position; the zero areaDiameter makes LOCATION filter by the
	 * Location column.
	 */
	public String SQLExpression(String expressionString) {
		latitude = 0.0;
		longitude =0.0;
		areaDiameter = 0.0;
		
		tokens = ParseExpression(expressionString);		
		index = 0;		
		return CreateSQLExpression(tokens, 0);
	}
	
	/**
	 * Entry for a search around a position; any non-zero _areaDiameter makes LOCATION build a
	 * bounding box instead.
	 */
	public String SQLExpressionWithLocation(String expressionString,double _latitude, double _longitude, double _areaDiameter) {
		latitude = _latitude;
		longitude = _longitude;
		areaDiameter = _areaDiameter;
		
		tokens = ParseExpression(expressionString);		
		index = 0;		
		return CreateSQLExpression(tokens, 0);
	}

	/**
	 * Translates one expression starting at the token at index and returns its SQL text; terms
	 * should be the tokens list, since index is shared. depth is only passed along. Example:
	 * AND(NAME !? 'pi'; COUNTRY = 'all') becomes (NameAscii LIKE '%pi' AND 1).
	 */
	public String CreateSQLExpression(ArrayList<String> terms, int depth) {
		String value1;
		String value2;
		String opCode;
		String opCodeSQL;

		String outcome="";
		MathHelpers mh = new MathHelpers();
		
		// Keywords match regardless of case, and this upper-cased term is what AND and OR write
		// between their operands.
		String term = terms.get(index).toUpperCase();
		if (term.equalsIgnoreCase("(")) {
			nextTerm();
			outcome = CreateSQLExpression(terms,depth+1);
			if (outcome == null) {
				outcome = null;
			} else {
				// index is on the last token of the inner expression, so one step lands on the
				// expected closing bracket.
				nextTerm();
				if (!terms.get(index).equalsIgnoreCase(")")) {
					Log.i("PARSER","ERROR("+index+"): Closing bracket expected. "+terms.get(index));
				}
			}
		} else {
			if ((term.equalsIgnoreCase(")"))) {
				Log.i("PARSER","ERROR("+index+"): ')' was not expected.");			
				
			} else if (term.equalsIgnoreCase("NOT")) {

				//NOT( expression )
				nextTerm(); // '('
				if (!terms.get(index).equalsIgnoreCase("(")) {
					Log.i("PARSER","ERROR("+index+"): Opening bracket expected after 'NOT'.");
				}
				nextTerm(); // next expression
				value1 = CreateSQLExpression(terms,depth+1);
				if (value1 == null) {
					Log.i("PARSER","ERROR("+index+"): NOT has to contain valid expression.");
				}
				
				outcome = "NOT("+value1+")";
				
				nextTerm(); // ')'
				if (!terms.get(index).equalsIgnoreCase(")")) {
					Log.i("PARSER","ERROR("+index+"): Closing bracket expected.");
				}
				
			} else if (term.equalsIgnoreCase("AND")||(term.equalsIgnoreCase("OR"))) {
				// AND ( ..expression, ..expression, ..expression...)
				// OR ( ..expression; ..expression; ..expression...)
				nextTerm(); // '('
				if (!terms.get(index).equalsIgnoreCase("(")) {
					Log.i("PARSER","ERROR("+index+"): Opening bracket expected after "+term+".");
				}
				ArrayList<String> conditionArray = new ArrayList<String>();
				// Commas and semicolons both separate operands, for AND as well as OR; an empty
				// list such as AND() returns an empty string.
				while (true) {
					nextTerm(); // next expression
					if (terms.get(index).equalsIgnoreCase(")")) {
						break;	
					}
					value2 = CreateSQLExpression(terms,depth+1);
					if (value2 == null) {
						Log.i("PARSER","ERROR("+index+"): There has to be operand on right of "+term+".");
					}
					conditionArray.add(value2);
					
					nextTerm(); // ',' or ';' or ')'
					if (terms.get(index).equalsIgnoreCase(",")||(terms.get(index).equalsIgnoreCase(";"))) {
						continue;	
					} else if (terms.get(index).equalsIgnoreCase(")")) {
						// Operands are joined with the keyword and wrapped in brackets, so
						// OR(a;b;c) gives (a OR b OR c).
						String concatExpression ="";
						int i=0;
						for (String s: conditionArray) {
							if (i>0) {
								concatExpression += " " + term + " ";
							} 
							concatExpression += s;
							i++;
						}
						outcome = ("("+concatExpression+")");
						break;
					} else {
						Log.i("PARSER","ERROR("+index+"): Unexpected element "+terms.get(index)+".");
					}
				}	
				
			} else if (term.equalsIgnoreCase("LOCATION")) {

				//LOCATION( expression )
				nextTerm(); // '('
				if (!terms.get(index).equalsIgnoreCase("(")) {
					Log.i("PARSER","ERROR("+index+"): Opening bracket expected after LOCATION.");
				}
				nextTerm(); // next expression
				// Without an area, the inner expression, usually a quoted name, is compared to the
				// Location column. With an area, the inner token is skipped unread and only the
				// box is used, so it must be a single token.
				if (areaDiameter == 0){
					value1 = CreateSQLExpression(terms,depth+1);
					if (value1 == null) {
						Log.i("PARSER","ERROR("+index+"): LOCATION has to contain valid expression.");
					}
					
					outcome = "Location = "+likePattern(String.valueOf(value1), "", "");
				} else {
					// convert area diameter to distance of coordinates
					double distancecoords = areaDiameter / 50000.0;
					outcome = "Latitude > "+(latitude-distancecoords)
							+" AND Latitude < "+(latitude+distancecoords)
							+" AND Longitude > "+(longitude-distancecoords)
							+" AND Longitude < "+(longitude+distancecoords);
				}
				
				nextTerm(); // ')'
				if (!terms.get(index).equalsIgnoreCase(")")) {
					Log.i("PARSER","ERROR("+index+"): Closing bracket expected.");
				}
			} else if (term.equalsIgnoreCase("POSITION")) {

				//POSITION( lat, lon, distance=1000 )
				nextTerm(); // '('
				if (!terms.get(index).equalsIgnoreCase("(")) {
					Log.i("PARSER","ERROR("+index+"): Opening bracket expected after POSITION.");
				}
				nextTerm(); // next expression
				// A non-numeric token here makes Double.parseDouble throw NumberFormatException;
				// these locals hide the latitude and longitude fields.
				double latitude = Double.parseDouble(terms.get(index));
				nextTerm(); // ','
				if (!terms.get(index).equalsIgnoreCase(",")) {
					Log.i("PARSER","ERROR("+index+"): POSITION condition has too few parameters.");
				}	
				nextTerm(); // next expression
				double longitude = Double.parseDouble(terms.get(index));
				// Default size in the same unit as areaDiameter, giving an offset of 0.02 degrees.
				int distance=1000;
				
				nextTerm(); // ','
				// With a third parameter, the steps end on the token after the distance. Without
				// it, the step just taken is already on that token, so no further nextTerm comes
				// before the bracket check.
				if (terms.get(index).equalsIgnoreCase(",")) {
					nextTerm();
					distance = Integer.parseInt(terms.get(index));
					nextTerm();
				}	
				
				// convert distance to distance of coordinates
				double distancecoords = (float)(distance / 50000.0);
				
				outcome = "Latitude > "+(latitude-distancecoords)
						+" AND Latitude < "+(latitude+distancecoords)
						+" AND Longitude > "+(longitude-distancecoords)
						+" AND Longitude < "+(longitude+distancecoords);
				
				// ')'
				if (!terms.get(index).equalsIgnoreCase(")")) {
					Log.i("PARSER","ERROR("+index+"): Closing bracket expected.");
				}
				
			} else {
				//asking for value
				
				value1 = terms.get(index);
			
					// Known parameter names become a condition, anything else is returned as a value
					if (value1.equalsIgnoreCase("NAME")||(value1.equalsIgnoreCase("COUNTRY"))||
					    (value1.equalsIgnoreCase("COST_RANGE")) ||(value1.equalsIgnoreCase("CUISINE"))||
					    (value1.equalsIgnoreCase("BOOKABLE"))) {
						
						//value type correction
						if (value1.equalsIgnoreCase("NAME")) {
							value1="NameAscii";
						}
						if (value1.equalsIgnoreCase("COUNTRY")) {
							value1="Country";
						}
						if (value1.equalsIgnoreCase("COST_RANGE")) {
							value1="CostRange";
						}
						if (value1.equalsIgnoreCase("CUISINE")) {
							value1="Cuisines";
						}
						if (value1.equalsIgnoreCase("BOOKABLE")) {
							value1="Bookable";
						}
						
						//operand type
						nextTerm();
						// The operator is always read as one token; for Cuisines it is replaced by
						// !?!, so cuisine filters always match a substring.
						opCode = terms.get(index);
						if (value1.equalsIgnoreCase("Cuisines")) {
							opCode = "!?!";
							
						}
						// !?! means contains, !? means ends with and ?! means starts with; all
						// three become LIKE, and any other operator, such as = or <, is copied
						// into the SQL unchanged.
						if (opCode.equalsIgnoreCase("!?!")) opCodeSQL = "LIKE";
						else if (opCode.equalsIgnoreCase("!?")) opCodeSQL = "LIKE";
						else if (opCode.equalsIgnoreCase("?!")) opCodeSQL = "LIKE";
						else opCodeSQL = opCode;
						
						
						//right operand
						nextTerm();
						value2 = terms.get(index);
						
						//country 'all' matches everything
						if ((value1.equalsIgnoreCase("Country"))&&(value2.equalsIgnoreCase("'all'"))) {
							// The match on 'all' includes the quotes but ignores case; the
							// constant 1 means the condition does not filter by country.
							outcome="1";
						} else {
							
							if (value1.equalsIgnoreCase("NameAscii")) {
								//correction for different chars
								value2 = mh.trimUmlauts(value2);
							}							
							// E.g. CUISINE = 'thai' becomes Cuisines LIKE '%thai%'.
							if (opCode.equalsIgnoreCase("!?!")) {
								value2 = likePattern(value2, "%", "%");
								
							} else if (opCode.equalsIgnoreCase("!?")) {
								value2 = likePattern(value2, "%", "");
								
							} else if (opCode.equalsIgnoreCase("?!")) {
								value2 = likePattern(value2, "", "%");
							}
							
							
							outcome = value1+" "+opCodeSQL+" "+value2;						
							
						}
						
					} else {
						//its value
						outcome = value1;
				
					}
				
			}
		}
		
		return (outcome);
	}
	
	/**
	 * The only place index advances; each call consumes one token.
	 */
	public void nextTerm() {
		index++;
	}

	/**
	 * Builds a quoted SQL literal. Surrounding single quotes are removed and their doubled quotes
	 * undone, then every quote is doubled again, with prefix and suffix placed inside. E.g.
	 * 'O''Brien' with % and % gives '%O''Brien%', and unquoted pi gives 'pi'.
	 */
	private String likePattern(String value, String prefix, String suffix) {
		String text = value;
		if (text.length() >= 2 && text.charAt(0) == '\'' && text.charAt(text.length() - 1) == '\'') {
			text = text.substring(1, text.length() - 1).replace("''", "'");
		}
		return "'" + prefix + text.replace("'", "''") + suffix + "'";
	}
	
}
