function Hello() {
	return "Hello from Calc";
}

function Add(a, b) {
	return a + b;
}

function Greet(name, times) {
	var text = "";
	for (var i = 0; i < times; i++) {
		text += "Hi " + name + "! ";
	}
	return text.trim();
}
